/*
 * Models a notification the host sends back after a job: an event type, a job id, a program exit
 * string, plain and warning messages, per-file compare results and an optional host response.
 * Instances come from the static factories, from the shared NOTRECEIVED constant, or from parse,
 * which reads the XATZNOTF XML. Serialize writes the same element layout back, so parse can read
 * its output. Every path goes through the private constructor, which promotes the event to a
 * verification failure when any compare result is not OK.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * A Message representing a notification sent from the host to the eclipse application.
 */
public class HostNotificationMessage
{

   /**
    * Outcome of one compare entry; text that matches no name becomes UNKNOWN, which the
    * constructor treats like a failure.
    */
   public enum CompareState
   {
      OK, FAIL, UNKNOWN;

      public static CompareState fromString(String text)
      {
         for(CompareState type : CompareState.values())
         {
            // Matching ignores case, so "ok" and "Ok" both give OK; null text matches nothing and
            // yields UNKNOWN.
            if(type.name().equalsIgnoreCase(text))
            {
               return type;
            }
         }
         return UNKNOWN;
      }
   }
   
   public enum EventType
   {
      COMPLETED, NOTRECEIVED, FAILED, UNKNOWN, VERIFICATION_FAILED;

      public static EventType fromString(String text)
      {
         for(EventType type : EventType.values())
         {
            if(type.name().equalsIgnoreCase(text))
            {
               return type;
            }
         }
         // The short form FAIL is accepted as an alias for FAILED once the exact-name search has
         // missed; null still falls through to UNKNOWN.
         if("FAIL".equalsIgnoreCase(text))
         {
            return EventType.FAILED;
         }
         return UNKNOWN;
      }
   }

   /**
    * Result for one compared file: its state, the compare data file name and the expected and
    * actual data set names, which parse fills from the olddsn and newdsn elements.
    */
   public static class CompareData
   {
      private CompareState state;
      private String compareDataFileName;
      private String expectedDsn;
      private String actualDsn;
      
      /**
       * @param state
       * @param compareDataFileName
       * @param expectedDsn
       * @param actualDsn
       */
      public CompareData(CompareState state, String compareDataFileName, String expectedDsn, String actualDsn)
      {
         this.state = state;
         this.compareDataFileName = compareDataFileName;
         this.expectedDsn = expectedDsn;
         this.actualDsn = actualDsn;
      }
      
      /**
       * @return the expectedDsn
       */
      public String getExpectedDsn()
      {
         return expectedDsn;
      }

      /**
       * @param expectedDsn the expectedDsn to set
       */
      public void setExpectedDsn(String expectedDsn)
      {
         this.expectedDsn = expectedDsn;
      }

      /**
       * @return the actualDsn
       */
      public String getActualDsn()
      {
         return actualDsn;
      }

      /**
       * @param actualDsn the actualDsn to set
       */
      public void setActualDsn(String actualDsn)
      {
         this.actualDsn = actualDsn;
      }

      public String getCompareDataFileName()
      {
         return compareDataFileName;
      }

      public void setCompareDataFileName(String compareDataFileName)
      {
         this.compareDataFileName = compareDataFileName;
      }


      public CompareState getState()
      {
         return state;
      }

      public void setState(CompareState state)
      {
         this.state = state;
      }
   }

   private final EventType eventType;
   private final List<String> messages;
   private final String programExit;
   private final String jobId;
   private final List<CompareData> compareDatas = new ArrayList<CompareData>();

   private final Optional<HostResponseMessage> responseMessage;
   private final List<String> warningMessages;
   
   /**
    * Shared placeholder for a notification that never arrived: empty job id and program exit, no
    * messages, no response, and a null warning list.
    */
   public static final HostNotificationMessage NOTRECEIVED = new HostNotificationMessage("", EventType.NOTRECEIVED,
         Collections.<String> emptyList(), null, "", Optional.<HostResponseMessage> absent(),
         Collections.<CompareData> emptyList());

   /**
    * Success built from a host response: no job id and no messages, and both the warning list and
    * the program exit are null.
    */
   public static HostNotificationMessage createSuccess(HostResponseMessage response)
   {
      return new HostNotificationMessage("", EventType.COMPLETED, Collections.<String> emptyList(), null, null,
            Optional.<HostResponseMessage> of(response), Collections.<CompareData> emptyList());
   }

   /**
    * Success for a job id, with empty message and warning lists and the fixed program exit string
    * +1.
    */
   public static HostNotificationMessage createSuccess(String jobId)
   {
      return new HostNotificationMessage(jobId, EventType.COMPLETED, Collections.<String> emptyList(),
            Collections.<String> emptyList(), "+1", Optional.<HostResponseMessage> absent(),
            Collections.<CompareData> emptyList());
   }
   
   /**
    * A null or empty warning gives an empty warning list, so no blank warning element is
    * serialized; a null message is still stored and later serializes as empty text.
    */
   public static HostNotificationMessage createSuccess(String jobId, String message, String warningMessage)
   {
      return new HostNotificationMessage(jobId, EventType.COMPLETED, Lists.newArrayList(message),  Strings.isNullOrEmpty(warningMessage) ? Collections.<String> emptyList() : Lists.newArrayList(warningMessage), "+1",
            Optional.<HostResponseMessage> absent(), Collections.<CompareData> emptyList());
   }
   
   /**
    * Whatever the states in the given compare data, the event is already VERIFICATION_FAILED.
    */
   public static HostNotificationMessage createValidationFailure(String jobId, String message, List<CompareData> data)
   {
      return new HostNotificationMessage(jobId, EventType.VERIFICATION_FAILED, Lists.newArrayList(message),  Collections.<String> emptyList(), "+1",
            Optional.<HostResponseMessage> absent(), data);
   }


   /**
    * The given list is stored as it is, not copied, so later changes by the caller show up in this
    * message.
    */
   public static HostNotificationMessage createError(List<String> messages)
   {
      return new HostNotificationMessage("", EventType.FAILED, messages,  Collections.<String> emptyList(), "+1", Optional.<HostResponseMessage> absent(),
            Collections.<CompareData> emptyList());
   }
   
   /**
    * The throwable's stack trace, prefixed with "Exception: ", becomes a second message after the
    * given text; the program exit stays null here.
    */
   public static HostNotificationMessage createError(String message, Throwable t)
   {
      ArrayList<String> list = Lists.newArrayList(message);
      if(t != null)
      {
         StringWriter w = new StringWriter();
         w.write("Exception: ");
         PrintWriter pw = new PrintWriter(w);
         t.printStackTrace(pw);
         list.add(w.toString());
      }
      return new HostNotificationMessage("", EventType.FAILED, list,  Collections.<String> emptyList(), null, Optional.<HostResponseMessage> absent(),
            Collections.<CompareData> emptyList());
   }

   private HostNotificationMessage(String jobId, EventType eventType,
                                   List<String> messages, List<String> warningMessages,
                                   String programExit, Optional<HostResponseMessage> responseMessage, List<CompareData> compareDatas)
   {
      this.jobId = jobId;
      // Example: parse reading event COMPLETED together with one compare whose state is FAIL or
      // unrecognised yields VERIFICATION_FAILED.
      this.eventType = getEventType(eventType, compareDatas);
      this.messages = messages;
      this.programExit = programExit;
      this.responseMessage = responseMessage;
      // Compare data is copied into this instance's own list, while the message and warning lists
      // are kept as passed.
      this.compareDatas.addAll(compareDatas);
      this.warningMessages = warningMessages;
   }

   /**
    * Any compare result that is not OK turns the event into a verification failure.
    */
   private static EventType getEventType(EventType eventType, List<CompareData> compareDatas)
   {
      for(CompareData compareData : compareDatas)
         if(compareData.getState() != CompareState.OK)
         {
            return EventType.VERIFICATION_FAILED;
         }
      return eventType;
   }

   /**
    * Reads the xatz_notification child of the root and its event, programexit, message, warning
    * and compare children, all looked up in the root element's namespace. The job id and response
    * come from the arguments, not from the XML, and a null response becomes an absent Optional.
    */
   public static HostNotificationMessage parse(String content, String jobid, HostResponseMessage response)
         throws JDOMException, IOException
   {
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities or DTDs from the received content
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      builder.setExpandEntities(false);

      Element root = builder.build(new StringReader(content)).getRootElement();
      Element notification = root.getChild("xatz_notification", root.getNamespace());

      EventType eventType = EventType.UNKNOWN;
      // A missing or empty event element leaves the type UNKNOWN; otherwise its trimmed text is
      // mapped, so " fail " becomes FAILED.
      if(!Strings.isNullOrEmpty(notification.getChildText("event", root.getNamespace())))
      {
         eventType = EventType.fromString(notification.getChildText("event", root.getNamespace()).trim());
      }
      // A missing programexit element becomes an empty string.
      String programExit = Strings.nullToEmpty(notification.getChildText("programexit", root.getNamespace())).trim();


      List<String> messages = new ArrayList<String>();

      // Message and warning texts are kept untrimmed and in document order.
      for(Element msgEl : notification.getChildren("message", root.getNamespace()))
      {
         messages.add(msgEl.getText());
      }
      List<String> warningMessages = new ArrayList<String>();
      for(Element msgEl : notification.getChildren("warning", root.getNamespace()))
      {
         warningMessages.add(msgEl.getText());
      }
      List<CompareData> datas = new ArrayList<HostNotificationMessage.CompareData>();
      List<Element> compareEls = notification.getChildren("compare", root.getNamespace());
      for(Element compareEl : compareEls)
      {
         // The state, filename, olddsn and newdsn children are read in the root's namespace, and an
         // unrecognised state becomes UNKNOWN.
         CompareData data = new CompareData(CompareState.fromString(compareEl.getChildText("state", root.getNamespace())),
               compareEl.getChildText("filename", root.getNamespace()),compareEl.getChildText("olddsn", root.getNamespace()), compareEl.getChildText("newdsn", root.getNamespace()));
         datas.add(data);
      }

      return new HostNotificationMessage(jobid, eventType, messages,warningMessages, programExit, Optional.fromNullable(response),
            datas);
   }

   public String serialize()
   {

      // Writes the layout parse reads: a root in the request namespace, then jobid, programexit
      // and event before any message, warning and compare elements; a null job id or program exit
      // becomes empty text.
      Element root = new Element("XATZNOTF", HostRequestMessage.NAMESPACE);
      Element notifyEl = new Element("xatz_notification", root.getNamespace())
            .addContent(new Element("jobid", root.getNamespace()).setText(Strings.nullToEmpty(jobId)))
            .addContent(new Element("programexit", root.getNamespace()).setText(Strings.nullToEmpty(programExit)))
            .addContent(new Element("event", root.getNamespace()).setText(eventType.name()));
      for(String message : messages)
      {
         notifyEl
               .addContent(new Element("message", root.getNamespace()).setText(Strings.nullToEmpty(message)));
      }
      // A null warning list, as left by NOTRECEIVED and the response-based success, writes no
      // warning elements.
      if(warningMessages != null)
      {
         for(String message : warningMessages)
         {
            notifyEl
                  .addContent(new Element("warning", root.getNamespace()).setText(Strings.nullToEmpty(message)));
         }
      }
      for(CompareData data : compareDatas)
      {
         // Each compare entry carries only its state name and file name.
         notifyEl.addContent(new Element("compare", root.getNamespace())
                         .addContent(new Element("state", root.getNamespace()).setText(data.getState().name()))
                         .addContent(
                               new Element("filename", root.getNamespace()).setText(data.getCompareDataFileName())));
      }
      root.addContent(notifyEl);


      XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
      return outputter.outputString(root);
   }

   public Optional<HostResponseMessage> getResponseMessage()
   {
      return responseMessage;
   }

   public EventType getEventType()
   {
      return eventType;
   }

   public String getJobId()
   {
      return jobId;
   }

   public List<String> getMessages()
   {
      return messages;
   }
   
   public List<String> getWarningMessages()
   {
      return warningMessages;
   }

   public String getProgramExit()
   {
      return programExit;
   }

   public String getFullMessage()
   {
      StringBuilder builder = new StringBuilder();

      // A period and a line break go between messages but not after the last; for example ["Job
      // failed", "RC 8"] gives "Job failed." plus a line separator plus "RC 8", and an empty list
      // gives an empty string.
      for(int i = 0; i < messages.size(); i++)
      {
         builder.append(messages.get(i));
         if(i < messages.size() - 1)
         {
            builder.append(".").append(IOUtils.LINE_SEPARATOR);
         }
      }
      // Trimming removes only outer whitespace, such as the line break that ends a stack-trace
      // message added by createError.
      return builder.toString().trim();
   }

   /**
    * @return the compareDatas
    */
   public List<CompareData> getCompareDatas()
   {
      // This is the instance's own mutable list, so changes made through it alter the message.
      return compareDatas;
   }

}
