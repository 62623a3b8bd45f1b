package com.elviren.sms;

import com.elviren.conf.OptionParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class SMTPService {
	private final static boolean debug = false;
	
	/** SmtpService default constants */
	static final int DEFAULT_PORT 			= 25;
	static final String DEFAULT_HOST_NAME	= "localhost";
	static final String DEFAULT_MESSAGE  	= "message";
	static final String DEFAULT_ADRESS		= "root@localdomain";
	static final String DEFAULT_DOMAIN		= "localdomain";

	/** Property Keys for SMTP properties */
	static final String KEY_HOST 			= "smtp.host";
	static final String KEY_DOMAIN 			= "smtp.domain";
    static final String KEY_SENDER 			= "smtp.sender";
    static final String KEY_SUBJECT 		= "smtp.subject";
    
    /** Service properties */
    private String mailHost = DEFAULT_HOST_NAME;
    private int    port 	= DEFAULT_PORT;
    private String subject  = DEFAULT_MESSAGE;
    private String sender  	= DEFAULT_ADRESS;
    private String senderDomain = DEFAULT_DOMAIN;
    
    /** Using this service properly init'ed? */
    private boolean configured = false;
    
    /** Recipient Types to use: To, CC and BCC */
    private int[] recipientTypes = {Recipient.RT_TO,
    								Recipient.RT_CC,
									Recipient.RT_BCC};
									
	/** Headers to use for each recipient type */
	private String[] recipientHeaders = {"To:", "CC:", "BCC:" };		

	/** Simple Date Format, used to format date/time as needed by SMTP protocol */
	private static SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

	/**
	 * Simple constructor
	 */
	public SMTPService()
	{
	}

	/** Construct a SMTP service, using the given host and sender domain */
	public SMTPService(String host, String domain)
	{
		setMailhost(host);
		setSenderDomain(domain);
		configured = true;
	}

	/** Construct a SMTP service, reading configuration from Properties */
	public SMTPService(Properties props)
	{
		init(props);
	}
	
	/** Construct a SMTP service, reading configuration from a java.util.Properties file */
	public SMTPService(File propsFile) throws FileNotFoundException, IOException
	{
		Properties props = new Properties();
		props.load(new FileInputStream(propsFile));
		
		init(props);
	}


	/** Init SmtpService using Properties */
	public void init(Properties props)
	{
		if ( props == null) return;
			
		String key = null;
		if ( (key = props.getProperty(KEY_HOST)) != null ) setMailhost(key);
		if ( (key = props.getProperty(KEY_DOMAIN)) != null ) setSenderDomain(key);
		if ( (key = props.getProperty(KEY_SENDER)) != null ) setDefaultSender(key);
		if ( (key = props.getProperty(KEY_SUBJECT)) != null ) setDefaultSubject(key);
		
		// configured is set here, for non-null props, and by the (host, domain) constructor. The
		// no-argument constructor leaves it false, so sendMessage throws until init runs.
		configured = true;
	}

	/** Get the mailhost vaule */
	public String getMailhost() { return mailHost; }
	
	/** Set the mailhost to use */
	public void setMailhost(String mailhost) { mailHost = mailhost; }

	/** Set the Domain name to use as part of the SMTP message id */
	public void setSenderDomain(String domain) { senderDomain = domain; }
	
	/** Get the Domain name to use as part of the SMTP message id */
	public String getSenderDomain() { return senderDomain; }	
	
	/** Get the mailport value */
	public int getMailport() { return port; }
	
	/** Set the mailport value */
	public void setMailport(int port) { this.port = port; }

	/** Get the default Sender address */
	public String getDefaultSender() { return sender; }
	
	/** Set the default Sender address */
	public void setDefaultSender(String sender)	{ this.sender = sender; }
	
	public String getDefaultSubject() { return subject;	}
	
	public void setDefaultSubject(String subject) {	this.subject = subject;	}

	/**
	 * Send a SMTP message.
	 */
	public void sendMessage(SmtpMessage message) throws MessageException
	{
		if ( !configured ) throw new MessageException("SmtpService not initialized yet. Call SmtpService.init(...) first!");
		
		Socket socket = null;

		if ( message == null)
			throw new MessageException("Message may not be null!");

		/* Sender setzen, getDefault: wenn Sender sich ändert */
		if ( message.getSender() == null){
			message.setSender(getDefaultSender());
			if ( message.getSender() == null) message.setSender(getDefaultSender());
		}
			
		String[] rcpt = message.getRecipients();
		// No recipients is rejected before any connection is opened.
		if ( rcpt == null || rcpt.length <= 0)
			throw new MessageException("Message has no recipients!");		// what's the point of sending a mail nowhere?
			
		try {
			try {
				// connect to mailhost and set host as My SMTP server
				try {
					socket = new Socket(mailHost, port);
					System.out.println(mailHost+port);
				}
				catch (Exception ex) {
					throw new MessageException("Unable to connect to mailhost '" + mailHost + "'!");
				}

				// get a buffered reader/writer
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// SMTP lines end with CRLF, whatever the platform's line separator is.
				PrintStream out = new PrintStream(socket.getOutputStream()) {
					public void println(String line) { print(line + "\r\n"); }
				};

				// skip starting Message
				readReply(220, in );

				// Every command is followed by exactly one readReply, so replies stay paired with
				// commands. The greeting must be read before HELO, or every later reply check
				// would be one step behind.
				out.println("HELO " + senderDomain);
				readReply(250, in );
				System.out.println("HELO2" );
					
			    // give info on message sender
			    out.println("MAIL FROM:<" + message.getSender() + ">");
				readReply(250, in );

				// give information on message recipients
				for ( int i = 0; i < rcpt.length; i++)
				{
					// Each address is sent and checked in turn. The first rejected address aborts
					// the whole send, and later addresses are not tried.
					out.println("RCPT TO:<" + rcpt[i] + ">");
					readReply(250, in );
				}
				System.out.println("HELO3" );
				// now start sending the actual message, begin with it's headers
				out.println("DATA");
				readReply(354, in );
					
				// Locale.US keeps day and month names in English whatever the default locale is.
				// The zone ID, not a numeric offset, is appended after a space.
				String dateMsg = format.format(new Date());
				dateMsg += (" " + TimeZone.getDefault().getID());

				out.println("Date: " + dateMsg );
				out.println("From: " + message.getSender() );
				System.out.println("HELO4" );
					
				// print all message recipients 
				for (int j = 0; j < recipientTypes.length ; j++){
						
					// recipientTypes[j] pairs with recipientHeaders[j], so both arrays must keep
					// the same length and order.
					String[] addresses = message.getRecipientsOfType(recipientTypes[j]);
					// Blind copies (type 3) reach their recipients through RCPT TO alone; no header
					// names them.
					if ( addresses.length > 0 && recipientTypes[j] != Recipient.RT_BCC)
					{
						out.print(recipientHeaders[j] + " ");
							
						for (int l = 0; l < addresses.length ; l++)
						{
							out.print(addresses[l]);
							// Several addresses are folded into one header. For a and b this sends
							// "To: a," and then a line "   b", and the leading spaces continue the
							// header.
							if ( l+1 < addresses.length)
							{
								out.println(",");
								out.print("   ");
							}
						}
					out.println("" );
					}
				}

				System.out.println("HELO5" );
				// generate an unique message-id
				long msgTime = System.currentTimeMillis();
				// Hex millis plus hex hash code plus the sender domain. For example, time 255,
				// hash 16 and domain localdomain give "<ff10@localdomain>".
				String id = new StringBuffer("<")
				.append(Long.toHexString(msgTime))
				.append(Integer.toHexString(message.hashCode()))
				.append("@").append(senderDomain).append(">").toString();
					
				// The message keeps the raw millis, not the id string.
				message.setMessageId ( msgTime );
				out.println("Message-ID: " + id );
					
				// print subject
				if ( message.getSubject() != null )
				out.println("Subject: " + message.getSubject() );
				
				// fake some status stuff
				out.println("Status: RO");
					
				// fake X-Mailer stuff, should be last part of message header
				out.println("X-Mailer: ExampleSoft SmtpService" );

				// End of Header, send empty line
				out.println("" );

				// print message body, doubling leading dots
				String body = message.getMessage();
				if ( body != null )
				{
					BufferedReader read = new BufferedReader( new StringReader(body));
					String line = null;				
					// Dot-stuffing: a body line starting with "." gets one more, so "." is sent as
					// ".." and the server never reads it as end of data. readLine drops the line
					// ends and println adds them back. A null body sends only the terminator.
					while ( (line = read.readLine()) != null)
					out.println( (line.startsWith(".") ? "." : "") + line);
						
					read.close();
				}

				// mark end of message
				out.println(".");

				// wait until the server accepted the message
				readReply(250, in );
				// QUIT is sent only after the server accepted the message with 250. A missing 221
				// still throws, even though the message was accepted.
				out.println("QUIT");
				readReply(221, in );
			}
			catch (MessageException ex) { throw ex; }
			catch (Exception ex) { throw new MessageException("Unexpected Error while sending mail!", ex); }
		}
		finally {
			// A close failure throws a new MessageException, which replaces any exception already
			// leaving the try block.
			try { if ( socket != null) socket.close(); } catch (Exception ex) {throw new MessageException ("Error closing connection", ex); }
		}
	}

	/**
	 * Read a TCP Line, and throw an Message Exception if it doesn't start with the
	 * expected SMTP reply code
	 */
	private void readReply(int code, BufferedReader in ) throws MessageException, IOException
	{
		// get the line from server
		String reply = in.readLine();
		System.out.println(reply);
		// A multi-line reply ("250-first", ..., "250 last") is read to its last line, and only
		// the leading digits of that line are compared.
		while ( reply != null && reply.length() > 3 && reply.charAt(3) == '-' )
		{
			reply = in.readLine();
			System.out.println(reply);
		}
		if ( reply == null || !reply.startsWith(code + "") )
		throw new MessageException("Wrong Reply from Smtp Server: '" + reply + "'");
	}

	/**
	 * A short cut method for the user withoug the full SmtpMessage Object
	 */
	public void sendMessage(Message message) throws MessageException
	{
		// Subject and sender are set from the service defaults after wrapping, whatever the given
		// message held.
		SmtpMessage mail = new SmtpMessage(message);
			
		/** Attach default subject */
		mail.setSubject(getDefaultSubject());

		/** Attach default sender, getDefaultSender may be overwritten in subclasses */
		mail.setSender(getDefaultSender());
			
		sendMessage(mail);
	}

	/** Command line tool to send a mail */
	public static void main(String[] args)
	{
		// create a new Message Object
		SmtpMessage mail = new SmtpMessage();

		// create a SMTP Service
		SMTPService service = new SMTPService();

		// parse command line
		String msgFile = null;
		String configFile = null;
		
		Properties props = new Properties();
		String optsMailhost = null;
		String optsDomain = null;
		String optsFrom = null;
		
		OptionParser opts = new OptionParser("mail", args, "Vh:c:s:f:d:m:?");
		
		int option = -1;
		while ( (option = opts.nextOption()) != -1)
		{
			switch (option)
			{
				case 'V':			System.out.println("SmtpService (" + getRevision() + ") (c)2000 by ExampleSoft");
									System.exit(0);
									break;
		
				case 'd':			optsDomain = opts.getOptionArgument();
									break;
		
				case 'h':			optsMailhost = opts.getOptionArgument();
									break;
								
				case 's':			mail.setSubject(opts.getOptionArgument());					
									break;


				case 'm':			msgFile = opts.getOptionArgument();
									break;

				case 'f':			optsFrom = opts.getOptionArgument();
									break;
									
				case 'c':			configFile = opts.getOptionArgument();
									break; // read Properties file
									
				// Any option not handled above prints usage and exits with status 1.
				default:			System.err.println(getUsage());
									System.exit(1);
			}
		}
		
		// if configuration file, read it now and init service
		if ( configFile != null)
		{
			try 
			{ 
				FileInputStream configInput = new FileInputStream(configFile); 
				props.load(configInput);
				configInput.close();
			}
			catch (Exception ex) {
				 System.err.println("Error loading configuration from '" + configFile + "': " + ex.getMessage());
				 System.exit(1);
			}
		}

		// Config file values, if any, are applied first, so the -d, -h and -f values below
		// override them; without a file the service starts from its defaults.
		service.init(props);

		// start overwriting config of properties
		if ( optsDomain != null) service.setSenderDomain(optsDomain);
		if ( optsMailhost != null) service.setMailhost(optsMailhost);
		if ( optsFrom != null) mail.setSender(optsFrom);
		
			
		// recipients following
		if ( opts.getArgIndex() >= args.length)
		{
			System.err.println("Error: No recipients specified!");
			System.err.println(getUsage());		
			System.exit(1);
		}
		else
		{	// All other stuff is a recipient address
			// Every argument after the options is a recipient address.
			for ( int i = opts.getArgIndex(); i < args.length; i++)
			mail.addRecipient(args[i]);
		}

		// add at least the current userid as sender
		if ( mail.getSender() == null)
		{
			// Falls back to user.name plus "@" plus the sender domain, e.g. "svc@localdomain", or
			// "unknown@..." if user.name is unset.
			mail.setSender(service.defaultSenderAddress());
			System.err.println("No sender, using default: " + mail.getSender());
		}
			
		BufferedReader stdin = new BufferedReader(new InputStreamReader( System.in ));

		// ask for subject, if none given
		if ( mail.getSubject() == null)
		{
			System.out.print("Subject: ");

			try {
				mail.setSubject(stdin.readLine());
				// An empty or missing subject is only warned about, and sending continues.
				if ( mail.getSubject() == null || mail.getSubject().equals(""))
				System.err.println("No subject: Hope this is OK!");
			}
			catch (Exception P) { P.printStackTrace(); System.exit(1); }
		}							
			
		// attach the mailbody now, which defaults to StdIn at the moment
		InputStream input = System.in;
		
		// read message body from file ?
		if ( msgFile != null)
		{
			try {
				input = new FileInputStream(msgFile);
			}
			catch (FileNotFoundException ex)
			{
				System.err.println("File '" + msgFile + "' does not exist");
				System.exit(1);
			}
		}
		else System.out.println("Enter message ending with <CR>.<CR>");

		// Standard input is read through the one reader that also read the subject.
		BufferedReader read = (input == System.in) ? stdin : new BufferedReader(new InputStreamReader(input));
		StringBuffer messageBody = new StringBuffer();
		
		String line = null;
		try {
			// Input ends at end of stream or at a line holding only ".", and this holds for a file
			// as well. Each kept line gets '\n'.
			while ( (line = read.readLine()) != null && !line.equals(".") )
				messageBody.append(line).append('\n');
			
			read.close();
			if ( input != System.in) input.close();
		}
		catch (IOException ex)
		{
			System.err.println("Error while reading file: " + ex.getMessage());
			System.exit(1);
		}
		
		// forward message body
		mail.setMessage(messageBody.toString());
		
		try { service.sendMessage(mail);	}
		catch (MessageException ex)
		{
			// A send failure is only printed, and main returns normally.
			System.err.println("sendMail error: " + ex.getMessage());
		}		
	}

	private static String getUsage()
	{
		return "Usage: SmtpService <-c config file> [-V] [-d] [-m] [-h] [-s] [-f] <recipient(s)>\n" + 
			   "  Options:\n" + 
			   "    -V display version information\n" + 
			   "    -c config file name to use\n" + 
			   "    -h Smtp Host to use\n" + 
			   "    -s Subject\n" + 
			   "    -d Sender Domain\n" + 
			   "    -m read message from file\n" + 
			   "    -f Your mail adress";
	}

	private String defaultSenderAddress()
	{
		return new StringBuffer(System.getProperty("user.name", "unknown")).append("@").append(getSenderDomain()).toString();
	}

	private static String getRevision()
	{
		return "$Revision: 1.1 $";	
	}

} // end of SmtpService
