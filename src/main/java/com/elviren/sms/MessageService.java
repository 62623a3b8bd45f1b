/*
 * Sends a Message by SMTP or by SMS, choosing the channel from the message's type and its
 * recipient address. The constructor builds both subservices from one Properties set. sendMessage
 * checks the message first. It sends SmtpMessage instances and addresses that contain the
 * configured sign by SMTP, and everything else by SMS, connecting and disconnecting around each
 * send. Listeners and destroy reach only the SMS service, and main sends one message from the
 * command line.
 */
package com.elviren.sms;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

import com.elviren.conf.OptionParser;

/**
 * Service for the Transparent Delivery of SMS and SMTP Messages
 */
public class MessageService {
  //====================================================================
  /**
   * character used to distinguish smtp and sms addresses
   */
  private static final String DEFAULT_SIGN = "@";
  /**
   * Property key for the sign that marks an SMTP address; when it is unset, DEFAULT_SIGN is used.
   */
  public static final String CONFIG_SIGN = "mesage.sign";
  /**
   * Property key whose value is handed to SmsServiceFactory to pick the SMS implementation.
   */
  public static final String CONFIG_SMS_SERVICE = "sms.service";
  /**
   * enable debug messages
   */
  private static final boolean DEBUG = false;
//====================================================================
  /**
   * SMSService Instance
   */
  private SmsService smsService = null;
  /**
   * SMTPService Instance
   */
  private SMTPService smtpService = null;
  /**
   * Configuration
   */
  private Properties config = null;
//====================================================================
  /**
   * CTOR with Configuration options
   */
  public MessageService(Properties config) throws MessageException {
    // A null config falls back to the JVM system properties, so the lookups below never see a null
    // Properties.
    if(config!=null)
      this.config = config;
    else
      this.config = System.getProperties();
    // init subservices
    this.smsService = createSmsService(this.config);
    // Created after the SMS service, so if that one fails the constructor throws before any SMTP
    // service exists.
    this.smtpService = createSmtpService(this.config);
  }
//--------------------------------------------------------------------
  /**
   * @return always 0
   */
  int defaultValue() {
    return 0;
  }
//--------------------------------------------------------------------
  /**
   * Sends the passed Message (or SmtpMessage)
   *
   * @param message
   * @throws MessageException
   */
    public void sendMessage(Message message) throws MessageException {
    // Both checks run before any routing, so a message missing either field reaches no service.
    if (message.getRecipient() == null) {
      throw new MessageException("no recipient specified");
    }

    if (message.getMessage() == null) {
      throw new MessageException("no message text specified");
    }


      // An SmtpMessage goes to SMTP whatever its recipient looks like.
      if(message instanceof SmtpMessage) {
        // its an smtp message
        smtpService.sendMessage((SmtpMessage) message);
      } else {
        // detect if address is email or phonenumber
        String address = message.getRecipient();
        String sign = DEFAULT_SIGN;
        if(config!=null)
          sign = config.getProperty(CONFIG_SIGN, DEFAULT_SIGN);
        // The sign may appear anywhere in the address: with the default sign, user@host goes to
        // SMTP while 12345 goes to SMS.
        if(address.indexOf(sign)>-1) {
          // smtp address
          smtpService.sendMessage(message);
        } else {
          // assume sms; connects and disconnects for every message
          this.smsService.connect();
          // disconnect runs in finally, so a failed send still releases the connection; if connect
          // itself throws, neither send nor disconnect happens.
          try {
            this.smsService.sendMessage(message);
          } finally {
            this.smsService.disconnect();
          }
        }
      }
  }
//--------------------------------------------------------------------
  /**
   * cleanup services
   */
  public void destroy() {
    // Only the SMS service is destroyed, and any Throwable from it is ignored, so this call does
    // not throw.
    try {this.smsService.destroy();} catch(Throwable ign) {}
  }
//--------------------------------------------------------------------
  /**
   * adds MessageEventListener
   */
  public void addMessageEventListener(MessageEventListener mel) {
    // After a successful constructor smsService is not null, because createSmsService either
    // returns a service or throws.
    if(this.smsService!=null)
      this.smsService.addMessageEventListener(mel);
  }
//--------------------------------------------------------------------
  /**
   * remove MessageEventListener
   *
   * @param mel
   */
  public void removeMessageEventListener(MessageEventListener mel) {
    if(this.smsService!=null)
      this.smsService.removeMessageEventListener(mel);
  }
//--------------------------------------------------------------------
  /**
   * Create SMSService
   *
   * @param config Configuration
   * @return
   * @throws MessageException
   */
  private SmsService createSmsService(Properties config) throws MessageException {
    SmsService ss = null;
    try {
      // Every failure here, including the null result below and errors from init, is rewrapped
      // with the same prefix, and only the original exception's text is kept.
      ss = SmsServiceFactory.createSmsService(config.getProperty(CONFIG_SMS_SERVICE));
      if(ss==null) {
        throw new MessageException("Unable to create SMS Service");
      }
      ss.init(config);
      return ss;
    } catch(Exception ex) {
      // Releases a service whose init failed before the error is reported.
      try{if(ss!=null) ss.destroy();}catch(Throwable ign){}
      throw new MessageException(
        "Unable to create SMS Service, " + ex.getMessage());
    }
  }
//--------------------------------------------------------------------
  /**
   * Create instance of SMTPService
   *
   * @param config
   * @return
   * @throws MessageException
   */
  private SMTPService createSmtpService(Properties config) throws MessageException {
    return(new SMTPService(config));
  }
//====================================================================
  private static void printUsage() {
    System.err.println(
"Usage: MessageService "
+"<-r receiver> <-m message> "
+"[-c configfile] "
+"[-v (show version)] "
+"[-h (show usage)]");
  }
//--------------------------------------------------------------------
  /**
   * Test Client
   *
   * @param args
   */
  public static void main(String args[]) {
    int opt;
    String configFile = "jsms.conf";
    String recipient = "";
    String message = "";

    // Options r, m and c carry a value read by getOptionArgument; v and h are flags.
    OptionParser parser = new OptionParser("MessageService",args,"r:m:c:vh");
    // -1 marks the end of the options
    while( ( opt = parser.nextOption()) != -1 ) {
      switch( opt ) {
        case 'r':
          recipient= parser.getOptionArgument();
          break;
        case 'm':
          message= parser.getOptionArgument();
          break;
        case 'c':
          configFile = parser.getOptionArgument();
          break;
        case 'v':
          System.out.println(
            "\n  JSMS Version 1.5\n\n  CopyRight (c) 2001 Example Corp.\n");
          System.exit(0);
        // Help and options reported as ? exit with status 2; other unexpected options exit with
        // status 1.
        case 'h':
        case '?':
          printUsage();
          System.exit(2);

        default:
          System.err.print("Illegal argument: '" + opt + "'");
          printUsage();
          System.exit(1);
      }
    }

    // check required opts
    if(message==null || message.trim().equals("")) {
      System.err.println("No message body!");
      printUsage();
      System.exit(1);
    }
    if(recipient==null || recipient.trim().equals("")) {
      System.err.println("No recipient!");
      printUsage();
      System.exit(1);
    }

    MessageService ms = null;
    try {
      Properties config = null;
      // A missing file exits with status 1; other read errors fall through to the outer catch,
      // which reports them.
      try {
        config = new Properties();
        FileInputStream configInput = new FileInputStream(configFile);
        config.load(configInput);
        configInput.close();
      } catch(FileNotFoundException fnfe) {
        System.err.println("configuration file '"+configFile+"' not found!");
        System.exit(1);
      }

      ms = new MessageService(config);
      Message m = new Message();
      m.setRecipient(recipient);
      m.setMessage(message);
      ms.sendMessage(m);

      // destroy runs on the success path and on the error path, the latter only when the service
      // was built.
      ms.destroy();
    } catch(Exception ex) {
      System.err.println("Error while sending: " + ex);
      ex.printStackTrace();
      if(ms!=null)
        ms.destroy();
    }
  }
}
