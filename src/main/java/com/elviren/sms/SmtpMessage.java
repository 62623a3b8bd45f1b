package com.elviren.sms;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A class that represents an SMTP message with a sender, recipients, an
 * optional subject and a message.
 */

public class SmtpMessage extends Message {
    /**
     * Holds Recipient objects in the order they were added.
     */
    private Vector recipients = new Vector();
    private String subject = null;

    /**
     * Creates a new <code>SmtpMessage</code> instance with no subject
     * and no data in it.
     */
    public SmtpMessage() {
    }

    /**
     * Creates a new <code>SmtpMessage</code> instance with the given recipient,
     * sender, subject and message.
     */
    public SmtpMessage(String recipient, String sender, String subject,
                       String message) {
        setRecipient(recipient);
        setSender(sender);
        setSubject(subject);
        setMessage(message);
    }

    /**
     * Copies text, recipient and sender only; the subject stays null.
     */
    public SmtpMessage(Message message) {
        setMessage(message.getMessage());
        setRecipient(message.getRecipient());
        setSender(message.getSender());
    }

    /**
     * Add a recipient to this message.
     * Note that a later call of setRecipient() removes all recipients added
     * before!
     */
    public void addRecipient(Recipient aRecipient) {
        recipients.addElement(aRecipient);
    }

    // adds a recipient of type RT_TO
    public void addRecipient(String address) {
        // RT_TO is the type given when none is passed.
        addRecipient(address, Recipient.RT_TO);
    }

    public void addRecipient(String address, int aType) {
        recipients.addElement(new Recipient(address, aType));
    }

    /**
     * Set the recipient for this message.
     *
     * @param address the recipient.
     */
    public void setRecipient(String address) {
        // Replaces every earlier recipient with this one, and is the message's recipient too.
        super.setRecipient(address);
        clearRecipients();
        addRecipient(address);
    }

    /**
     * Clear all recipients defined for this message.
     */
    public void clearRecipients() {
        // Swaps in a new Vector, so enumerations of the old list are not affected.
        recipients = new Vector();
    }

    /**
     * Returns all recipients as <code>String[]</code>.
     *
     * @see <code>getRecipientsOfType()</code>
     */
    public String[] getRecipients() {
        // Type 4 is the selector for all recipients.
        return getRecipientsOfType(4);
    }

    /**
     * Returns all recipients as <code>String[]</code>, indicated by the
     * passed in parameter: 4 for all recipients, otherwise only the
     * recipients of that type.
     *
     * @param aType the recipient type we need.
     * @return array of Strings containing the recipients.
     */
    synchronized String[] getRecipientsOfType(int aType) {
        Vector strArray = new Vector();
        Enumeration iter = recipients.elements();

        while (iter.hasMoreElements()) {
            Recipient recipient = (Recipient) iter.nextElement();

            if (aType == 4 || recipient.getType() == aType) {
                strArray.addElement(recipient.getAddress());
            }
        }

        // Addresses come back in insertion order. The array is empty when nothing matches.
        String[] array = new String[strArray.size()];

        int i = 0;

        iter = strArray.elements();

        while (iter.hasMoreElements()) {
            array[i++] = (String) iter.nextElement();
        }

        return array;
    }

    /**
     * Return the message subject that is shown in an inbox e.g.
     *
     * @return the message subject that is displayed in the inbox.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the message subject that is shown in an outbox e.g.
     *
     * @param subject that is displayed in the outbox.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
}
