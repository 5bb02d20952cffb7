/*
 * Reads a window of lines from a spool dataset over the socket protocol and returns them as text.
 * The constructor configures the shared SpoolGetBuilder with dataset name, record length, first
 * line and line count; superclass code sends the request obtained through getBuilder, and retrieve
 * then reads the inherited response. Each line element becomes one output line, with hex-marked
 * lines decoded from the cp500 code page and stripped of control characters.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.CharMatcher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JobSpoolFileStrategy extends AbstractSocketStrategy<JobSpoolFileStrategy.SpoolContent>
{
        /**
         * Result holder: the joined spool text plus the first line number and line count the host
         * reported.
         */
        public static class SpoolContent
        {
            public String content;
            int firstLine;
            int lineCount;

            public String getContent()
            {
                return content;
            }

            public void setContent(String content)
            {
                this.content = content;
            }

            public int getFirstLine()
            {
                return firstLine;
            }

            public void setFirstLine(int firstLine)
            {
                this.firstLine = firstLine;
            }

            public int getLineCount()
            {
                return lineCount;
            }

            public void setLineCount(int lineCount)
            {
                this.lineCount = lineCount;
            }
        }
        

        private final HostRequestMessage.SpoolGetBuilder builder = new HostRequestMessage.SpoolGetBuilder();
        private static final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

        public JobSpoolFileStrategy(IEnvironment.SocketType socketType, String datasetName, int firstLine, int lrecl, int lineCount, ILogger logger, String tag)
        {
            super(socketType, logger, tag);
            // Return codes 0 and 4 are both treated as success for this request.
            hostCommunicator.setOkReturnCodes(new int[] { 0, 4 });
            // First line and line count select which window of the spool dataset the host is asked
            // to return.
            builder.setSpoolDSN(datasetName).setSpoolRecordLength(lrecl).setSpoolFirstLine(firstLine).setSpoolLineCount(lineCount);
        }

        @Override
        protected HostRequestMessage.RequestBuilder<?> getBuilder()
        {
            return builder;
        }

        @Override
        public SpoolContent retrieve(IProgressMonitor monitor) throws Exception
        {
            // Requires response data to be present; get() on an empty Optional throws.
            Element root = response.getResponseData().get();
            logger.log(tag, "SpoolData received from Host in responsedata", ILogger.Severity.VERBOSE);

            SpoolContent content = new SpoolContent();

            // The reported start line and line count come from spoolfromcnt and spoollinecnt, and
            // a missing or non-numeric value throws.
            content.setFirstLine(Integer.parseInt(root.getChildText("spoolfromcnt").trim()));
            content.setLineCount(Integer.parseInt(root.getChildText("spoollinecnt").trim()));

            StringBuilder b = new StringBuilder();
            for (Element lineEl : root.getChild("spoolfile").getChildren("line"))
            { 
                // A line whose t attribute is "H" in any case carries hex bytes that are decoded
                // and read as cp500 text; other lines are copied as they are.
                if ("H".equalsIgnoreCase(lineEl.getAttributeValue("t")))
                {
                    logger.log(tag, ILogger.Severity.VERBOSE, "Line contains hex, content: " + lineEl.getText());
                    byte[] hs  = Hex.decodeHex(lineEl.getText().toCharArray());
                    String t = checkString(new String(hs, "cp500"));
                    logger.log(tag, ILogger.Severity.VERBOSE, "Line converted from hex   : " + t);
                    // Every line, decoded or not, ends with the platform line separator, so the
                    // content ends with one too.
                    b.append(t).append(IOUtils.LINE_SEPARATOR);
                }
                else
                    b.append(lineEl.getText()).append(IOUtils.LINE_SEPARATOR);
            }
            
            
            content.setContent(b.toString());

            return content;
        }

        private String checkString(String text)
        {
            int cindex = CharMatcher.JAVA_ISO_CONTROL.indexIn(text);
            if (cindex != -1)
            { 
                logger.log(tag, ILogger.Severity.WARNING, "Text contained control character at position ", cindex, ", but it was removed automatically");
                return CharMatcher.JAVA_ISO_CONTROL.removeFrom(text);
            }
            else
                return text;
        }

    @Override
    public void close()
    {
        // HCI communicators are left open here; others are closed by the superclass.
        if (hostCommunicator instanceof HCIHostCommunicator)
            return;
        
        super.close();
    }
}
