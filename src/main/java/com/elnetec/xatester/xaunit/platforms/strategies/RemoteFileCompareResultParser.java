package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class RemoteFileCompareResultParser {
	public static String repairCDATA(String content) {
		if (content.indexOf("<![CDATA[") != -1) return content;

		try {
			List<String> lines = IOUtils.readLines(new StringReader(Strings.nullToEmpty(content)));

			StringBuilder builder = new StringBuilder();
			String pending = null;

			for (String line : lines) {
				if (pending != null) {
					line = pending + IOUtils.LINE_SEPARATOR + line;
					pending = null;
				} else if (!line.startsWith("<newchr>") && !line.startsWith("<oldchr>")) {
					builder.append(line).append(IOUtils.LINE_SEPARATOR);
					continue;
				}
				int end = line.lastIndexOf("</" + line.substring(1, 8));
				if (end > -1) {
					String startStr = StringUtils.substring(line, 0, 8);
					String endStr   = StringUtils.substring(line, end);
					String realContent = null;
					if (line.indexOf("CDATA") == 11) {
						realContent = StringUtils.substring(line, 17, end - 3);
					} else {
						realContent = StringUtils.substring(line, 8, end);
					}
					builder.append(startStr)
					       .append("<![CDATA[")
					       .append(realContent)
					       .append("]]>")
					       .append(endStr)
					       .append(IOUtils.LINE_SEPARATOR);
				} else {
					pending = line;
				}
			}
			if (pending != null) builder.append(pending).append(IOUtils.LINE_SEPARATOR);
			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return content;
		}

	}

	public static String replaceInvalidXMLCharacters(String content) {
		String xml11pattern = "[^"
                + "\u0009\r\n"
                + "\u0020-\uD7FF"
                + "\uE000-\uFFFD"
                + "\ud800\udc00-\udbff\udfff"
                + "]";

		return content.replaceAll(xml11pattern, "?");
	}

	public static RemoteCompareResult parseDiffs(String actualDsn, String expectedDsn, String content) throws JDOMException, IOException {
		String repaired = repairCDATA(replaceInvalidXMLCharacters(content));
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element rootEl = builder.build(new StringReader(repaired)).getRootElement();

		StringBuilder actual = new StringBuilder();
		StringBuilder expected = new StringBuilder();
		for (Element el : rootEl.getChild("difs").getChildren("dif")) {
			actual.append("Record number: ").append(el.getChildText("newrno")).append(IOUtils.LINE_SEPARATOR);
			actual.append(el.getChildText("newchr")).append(IOUtils.LINE_SEPARATOR);
			actual.append(el.getChildText("newhex1")).append(IOUtils.LINE_SEPARATOR);
			actual.append(el.getChildText("newhex2")).append(IOUtils.LINE_SEPARATOR).append(IOUtils.LINE_SEPARATOR);

			expected.append("Record number: ").append(el.getChildText("oldrno")).append(IOUtils.LINE_SEPARATOR);
			expected.append(el.getChildText("oldchr")).append(IOUtils.LINE_SEPARATOR);
			expected.append(el.getChildText("oldhex1")).append(IOUtils.LINE_SEPARATOR);
			expected.append(el.getChildText("oldhex2")).append(IOUtils.LINE_SEPARATOR).append(IOUtils.LINE_SEPARATOR);
		}
		RemoteCompareResult result = new RemoteCompareResult(actual.toString(),
		                                                     expected.toString(),
		                                                     actualDsn,
		                                                     expectedDsn,
		                                                     content);
		return result;
	}
}
