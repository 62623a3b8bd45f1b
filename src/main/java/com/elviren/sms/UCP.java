/*
 * Builds and parses UCP frames: slash-separated text between STX and ETX, with a four-field
 * header, an operation body and a two-hex-digit checksum. Parsing cuts off the markers and reads
 * the header. The direction and the two-digit operation code then pick the Data or Response class
 * that reads the remaining tokens, and operations 01, 52 and 53 also produce a Message for the
 * rest of the program. Outgoing frames come from the create*Submit factories or the identifier
 * constructors, which fill fields through setField. toString then recomputes the header length and
 * appends the checksum.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.StringController;
import com.elviren.conf.StringFormatter;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.License;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.smart.SmartMessage;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each instance pairs one Header with one Operation, plus a Message when a parsed origin frame
 * carries one. The three constructors parse a whole frame, start an empty origin frame, or start
 * an accept/negative response frame, choosing the Operation subclass from the operation code.
 */
class UCP implements DefaultIntf {

    static class UcpException extends Exception {

        UcpException(String text) {

            super(text);
        }
    }

    /**
     * Holds the detail token of a response. A token of the form key:digits keeps the key and a
     * DDMMYYHHMMSS date; any other token keeps its whole text. toString returns the text when it
     * is set, and otherwise rebuilds key:date.
     */
    static class TimestampField {

        String key;

        Date date;

        String text;

        public String toString() {

            return (text == null) ? key + ":" + formatDate(date) : text;
        }

        TimestampField(String key, Date date, String text) {

            this.key = key;

            this.date = date;

            this.text = text;
        }

        /**
         * With no colon, as in "abc", the whole token becomes the text. "abc:x1" has a colon but a
         * non-numeric tail, so parsing fails and the whole token is again kept as text.
         */
        TimestampField(String field) throws UcpException {

            String number;

            try {

                int index = field.indexOf(":");

                if (index < 0) {
                    text = field;
                } else {
                    key = field.substring(0, index);
                    number = field.substring(index + 1);

                    try {

                        // The parsed number is discarded; the call only checks that the part after
                        // the colon is a whole number, and throws into the inner catch otherwise.
                        Long.parseLong(number);
                        // parseDate returns null instead of throwing when the digits do not fit
                        // the pattern, so date can be null. toString then prints the key and the
                        // colon followed by nothing.
                        date = parseDate(number);

                    } catch (Exception ignored) {

                        text = field;
                    }
                }
            } catch (Exception e) {

                // Reached for example on a null field, where indexOf throws; the detail then has
                // empty text.
                text = "";
            }
        }
    }

    /**
     * Uses the Data6x default kind, so every field that has a value is written and each unset
     * field is written as empty text.
     */
    static class Data61 extends Data6x {

        public Data61() {
        }

        public Data61(StringController tokens) throws UcpException {
            super(tokens);
        }
    }

    static class Data60 extends Data6x {

        public Data60() {
        }

        public Data60(StringController tokens) throws UcpException {
            super(tokens);
        }

        protected int fieldKind(int index) {
            return fieldKinds60[index];
        }
        /**
         * Only the eight listed fields get a kind. LAdC, LTON, LNPI and RES1 keep 0, which matches
         * neither kind, so toString writes them empty even when a value is stored.
         */
        static final int[] fieldKinds60;

        static {

            fieldKinds60 = new int[fieldCount];
            fieldKinds60[originatorAddressIndex] = MANDATORY;

            fieldKinds60[originatorTonIndex] = CONDITIONAL;
            fieldKinds60[originatorNpiIndex] = CONDITIONAL;
            fieldKinds60[typeIndex] = MANDATORY;

            fieldKinds60[pwdIndex] = MANDATORY;
            fieldKinds60[newPwdIndex] = CONDITIONAL;
            fieldKinds60[versionIndex] = MANDATORY;

            fieldKinds60[originatorPidIndex] = CONDITIONAL;
        }
    }

    /**
     * Base for the 12-field bodies of operations 60 and 61. Values are kept as text in fieldValues
     * at the positions given by the index constants, which follow the order of fieldNames;
     * subclasses choose per field through fieldKind whether it is written out.
     */
    abstract static class Data6x extends Operation {

        /**
         * A null value clears the slot. Both password fields go through getHexBytes of their
         * string form before they are stored, and any other value is stored as its toString.
         */
        void setField(int index, Object value) {

            String val = null;

            if (value != null) {
                switch (index) {

                    case newPwdIndex:

                    case pwdIndex:

                        // passwords are sent hex encoded
                        value = ProtocolController.getHexBytes(value + "");
                        break;
                }

                val = value.toString();
            }

            fieldValues[index] = val;
        }

        /**
         * setField encodes the new value before the old text is put in front of it. Appending to a
         * password field therefore joins the stored hex with the hex of the new part.
         */
        void appendField(int index, Object value) {

            String oldValue = fieldValues[index];

            setField(index, value);

            if (oldValue != null) {

                fieldValues[index] = oldValue + fieldValues[index];
            }
        }

        String getField(int index) {

            return fieldValues[index];
        }

        Object getFieldObject(int index) {

            return getField(index);
        }

        /**
         * Writes all 12 slots with '/' between them, which gives 11 separators. For example, a
         * Data61 with only OAdC set as "X" gives X followed by eleven slashes.
         */
        public String toString() {

            StringBuffer buffer;
            String field, value;

            buffer = new StringBuffer();

            for (int i = 0; i < fieldValues.length; i++) {

                if (i > 0) {
                    buffer.append(separator);
                }

                field = empty;
                value = getField(i);

                // && binds tighter than ||, so a MANDATORY field writes its stored value, a
                // CONDITIONAL field writes only when it is non-null, and a kind of 0 is written
                // empty.
                if ((fieldKind(i) == MANDATORY) || (fieldKind(i) == CONDITIONAL) && (value != null)) {
                    field = value;
                }

                buffer.append(field);
            }

            return buffer.toString();
        }

        /**
         * Exact, case-sensitive lookup of a field name: "PWD" gives 4, and an unknown name gives
         * -1.
         */
        static int indexOfField(String name) {

            for (int i = 0; i < fieldNames.length; i++) {

                if (fieldNames[i].equals(name)) {
                    return i;
                }
            }

            return -1;
        }
        static final String typeZero = "0";
        static final String typeOne = "1";
        static final String typeTwo = "2";
        static final String typeThree = "3";
        static final String typeFour = "4";
        static final String typeFive = "5";
        static final String typeSix = "6";
        static final String typeSeven = "7";

        static final String[] fieldNames = {"OAdC", "OTON", "ONPI", "STYP", "PWD", "NPWD", "VERS",
            "LAdC", "LTON", "LNPI", "OPID", "RES1"};
        static final int fieldCount = 12;

        static final int originatorAddressIndex = 0;
        static final int originatorTonIndex = 1;
        static final int originatorNpiIndex = 2;
        static final int typeIndex = 3;
        static final int pwdIndex = 4;
        static final int newPwdIndex = 5;
        static final int versionIndex = 6;
        static final int lookupAddressIndex = 7;
        static final int lookupTonIndex = 8;
        static final int lookupNpiIndex = 9;
        static final int originatorPidIndex = 10;
        static final int reserved1Index = 11;
        String[] fieldValues;
        static final int[] fieldKinds;

        public Data6x() {

            fieldValues = new String[fieldNames.length];
        }

        /**
         * Tokens fill the slots in order, and tokens past the twelfth, such as the trailing
         * checksum, are read and dropped. The count check runs after the loop, so the token stream
         * is already used up when the exception is thrown.
         */
        public Data6x(StringController tokens) throws UcpException {

            String value;
            int count;

            fieldValues = new String[fieldNames.length];

            count = tokens.getTokenSize();

            for (int i = 0; tokens.hasTokens(); i++) {

                value = tokens.getElement();

                if (i < fieldNames.length) {
                    fieldValues[i] = value;
                }
            }

            if (count < fieldCount) {
                throw new UcpException("Data6x: invalid data field count (" + count + ")");
            }
        }

        /**
         * Default for subclasses without a kind table: every field counts as written when set.
         */
        protected int fieldKind(int index) {
            return CONDITIONAL;
        }

        static {

            fieldKinds = new int[fieldNames.length];
        }
    }

    /**
     * Data54 through Data58 add nothing to Data5x. They use its CONDITIONAL default, so any set
     * field of the 33 is written.
     */
    static class Data55 extends Data5x {

        public Data55() {
        }

        public Data55(StringController tokens) throws UcpException {
            super(tokens);
        }
    }

    static class Data54 extends Data5x {

        public Data54() {
        }

        public Data54(StringController tokens) throws UcpException {
            super(tokens);
        }
    }

    static class Data57 extends Data5x {

        public Data57() {
        }

        public Data57(StringController tokens) throws UcpException {
            super(tokens);
        }
    }

    static class Data58 extends Data5x {

        public Data58() {
        }

        public Data58(StringController tokens) throws UcpException {
            super(tokens);
        }
    }

    static class Data56 extends Data5x {

        public Data56() {
        }

        public Data56(StringController tokens) throws UcpException {
            super(tokens);
        }
    }

    static class Data53 extends Data5x {

        public Data53() {
        }

        public Data53(StringController tokens) throws UcpException {
            super(tokens);
        }

        protected int fieldKind(int index) {
            return fieldKinds53[index];
        }
        static final int[] fieldKinds53;

        static {

            // Seven fields are MANDATORY (AdC, OAdC, SCTS, Dst, Rsn, DSCTS, MT) and three are
            // CONDITIONAL (Msg, MMS, HPLMN). All other slots stay 0 and are written empty.
            fieldKinds53 = new int[fieldCount];
            fieldKinds53[recipientIndex] = MANDATORY;

            fieldKinds53[originatorIndex] = MANDATORY;
            fieldKinds53[serviceCenterTimestampIndex] = MANDATORY;
            fieldKinds53[deliveryStatusIndex] = MANDATORY;
            fieldKinds53[reasonIndex] = MANDATORY;
            fieldKinds53[dischargeTimestampIndex] = MANDATORY;
            fieldKinds53[messageTypeIndex] = MANDATORY;
            fieldKinds53[messageIndex] = CONDITIONAL;

            fieldKinds53[moreMessagesIndex] = CONDITIONAL;
            fieldKinds53[hplmnIndex] = CONDITIONAL;
        }
    }

    static class Data52 extends Data5x {

        public Data52() {
        }

        public Data52(StringController tokens) throws UcpException {
            super(tokens);
        }

        protected int fieldKind(int index) {
            return fieldKinds52[index];
        }
        static final int[] fieldKinds52;

        static {

            // AdC, OAdC, SCTS and MT are MANDATORY, and nine fields are CONDITIONAL. Every other
            // slot stays 0, so toString writes it empty whatever it holds.
            fieldKinds52 = new int[fieldCount];
            fieldKinds52[recipientIndex] = MANDATORY;

            fieldKinds52[originatorIndex] = MANDATORY;
            fieldKinds52[replacePidIndex] = CONDITIONAL;
            fieldKinds52[serviceCenterTimestampIndex] = MANDATORY;
            fieldKinds52[messageTypeIndex] = MANDATORY;
            fieldKinds52[numberOfBitsIndex] = CONDITIONAL;
            fieldKinds52[messageIndex] = CONDITIONAL;
            fieldKinds52[moreMessagesIndex] = CONDITIONAL;
            fieldKinds52[dataCodingIndex] = CONDITIONAL;
            fieldKinds52[messageClassIndex] = CONDITIONAL;
            fieldKinds52[replyPathIndicatorIndex] = CONDITIONAL;

            fieldKinds52[hplmnIndex] = CONDITIONAL;
            fieldKinds52[extraServicesIndex] = CONDITIONAL;
        }
    }

    static class Data51 extends Data5x {

        public Data51() {
        }

        public Data51(StringController tokens) throws UcpException {
            super(tokens);
        }

        protected int fieldKind(int index) {
            return fieldKinds51[index];
        }
        static final int[] fieldKinds51;

        static {

            // AdC, OAdC and MT are MANDATORY and twenty fields are CONDITIONAL. The ten left at 0
            // (SCTS, Dst, Rsn, DSCTS, MMS, CPg, RPLy, HPLMN, RES4, RES5) are written empty even if
            // set.
            fieldKinds51 = new int[fieldCount];
            fieldKinds51[recipientIndex] = MANDATORY;

            fieldKinds51[originatorIndex] = MANDATORY;
            fieldKinds51[authCodeIndex] = CONDITIONAL;
            fieldKinds51[notifyRequestIndex] = CONDITIONAL;
            fieldKinds51[notifyAddressIndex] = CONDITIONAL;

            fieldKinds51[notifyTypeIndex] = CONDITIONAL;
            fieldKinds51[notifyPidIndex] = CONDITIONAL;
            fieldKinds51[lookupRequestIndex] = CONDITIONAL;
            fieldKinds51[lookupAddressIndex] = CONDITIONAL;
            fieldKinds51[lookupPidIndex] = CONDITIONAL;
            fieldKinds51[deferredDeliveryIndex] = CONDITIONAL;

            fieldKinds51[deferredTimeIndex] = CONDITIONAL;
            fieldKinds51[validityPeriodIndex] = CONDITIONAL;
            fieldKinds51[replacePidIndex] = CONDITIONAL;
            fieldKinds51[messageTypeIndex] = MANDATORY;
            fieldKinds51[numberOfBitsIndex] = CONDITIONAL;
            fieldKinds51[messageIndex] = CONDITIONAL;
            fieldKinds51[priorityIndex] = CONDITIONAL;
            fieldKinds51[dataCodingIndex] = CONDITIONAL;
            fieldKinds51[messageClassIndex] = CONDITIONAL;
            fieldKinds51[replyPathIndicatorIndex] = CONDITIONAL;

            fieldKinds51[otoaIndex] = CONDITIONAL;
            fieldKinds51[extraServicesIndex] = CONDITIONAL;

        }
    }

    /**
     * Base for the 33-field bodies of operations 51 to 58. Values are stored as text, with dates,
     * reason codes and the message converted on the way in by setField and back by getTypedField.
     * The deferred-delivery flag is computed rather than stored.
     */
    abstract static class Data5x extends Operation {

        /**
         * Each value is converted according to its field. A value of the wrong type for a date or
         * reason field ends in the catch and stores empty text rather than throwing.
         */
        void setField(int index, Object o) {

            String result = null;

            if (o != null) {

                try {

                    switch (index) {

                        case reasonIndex:

                            // Rsn must be a Byte: Byte 7 gives "007". Any other type throws
                            // ClassCastException and leaves "".
                            result = threeDigitFormat.format(((Byte) o).byteValue());

                            break;

                        case serviceCenterTimestampIndex:

                        case dischargeTimestampIndex:

                            // DDMMYYHHMMSS
                            result = dateFormat.format((Date) o);

                            break;

                        case validityPeriodIndex:

                        case deferredTimeIndex:

                            // DDMMYYHHMM

                            result = dateFormatShort.format((Date) o);

                            break;


                        default:

                            result = o.toString();
                    }

                } catch (Exception e) {

                    result = "";
                }
            }

            // A null argument stores null, which makes a CONDITIONAL field drop out of toString.
            fieldValues[index] = result;
        }

        /**
         * Works like Data6x.appendField. createSubmit uses it to add the user-data-header block
         * after the DCS block already stored in Xser.
         */
        void appendField(int index, Object o) {

            String last = fieldValues[index];

            setField(index, o);

            if (last != null) {

                fieldValues[index] = last + fieldValues[index];
            }
        }

        String getField(int index) {

            String result = fieldValues[index];


            // the flag is derived from the presence of the following date field
            if (index == deferredDeliveryIndex) {

                // The stored DD slot is ignored: with DDT set, DD reads "1"; without it, DD reads
                // "" and is written as empty text.
                result = (getField(deferredTimeIndex) != null) ? "1" : "";
            }

            return result;
        }

        /**
         * Returns a Date for the timestamp, validity and deferred fields, the decoded bytes for
         * Msg, and the stored string for everything else. A conversion failure on those fields
         * gives null, and an unset field stays null.
         */
        Object getTypedField(int index) {

            String value;
            Object result;

            value = getField(index);

            result = value;

            if (value != null) {

                try {

                    // SimpleDateFormat.parse(String) throws ParseException when the text does not
                    // begin with a valid date, which the catch below turns into null for that
                    // field.
                    switch (index) {

                        case serviceCenterTimestampIndex:

                        case dischargeTimestampIndex:

                            // DDMMYYHHMMSS

                            result = dateFormat.parse(value);

                            break;

                        case validityPeriodIndex:

                        case deferredTimeIndex:

                            // DDMMYYHHMM

                            result = dateFormatShort.parse(value);

                            break;

                        case messageIndex:

                            // the hex of the message field, decoded into its bytes
                            result = GsmHelper.decodeIA5(value);

                            break;
                    }

                } catch (Exception e) {

                    switch (index) {

                        case serviceCenterTimestampIndex:
                        case dischargeTimestampIndex:

                            // DDMMYYHHMMSS

                            result = null;
                            break;

                        case validityPeriodIndex:

                        case deferredTimeIndex:

                            // DDMMYYHHMM

                            result = null;
                            break;

                        case messageIndex:


                            result = null;
                            break;
                    }
                }
            }

            return result;
        }

        static final String zeroText = "0";
        static final String oneText = "1";
        static final String twoText = "2";
        static final String threeText = "3";
        static final String fourText = "4";
        static final String fiveText = "5";
        static final String sixText = "6";
        static final String sevenText = "7";

        /**
         * MT is set to "3" first, so a null message leaves a frame with MT 3 and the earlier Msg
         * untouched. Types other than "2", "3" and "4" also end with only MT set.
         */
        void setPayload(Object message, String type) {

            setField(messageTypeIndex, threeText);

            if (message == null) {
                return;
            }

            // Text is converted from ISO to GSM characters and then stored as hex, and NB is
            // cleared because it is written only for binary payloads.
            if (threeText.equals(type)) {

                setField(messageTypeIndex, threeText);

                setField(messageIndex, ProtocolController.getHexBytes(GsmHelper.iso2gsm(message.toString())));

                setField(numberOfBitsIndex, null);

            } else if (twoText.equals(type)) {

                // For type "2" only NB is cleared; Msg and the MT of "3" set above stay as they
                // are.
                setField(numberOfBitsIndex, null);

            } else if (fourText.equals(type)) {

                // The message must be a byte[] here; a ClassCastException is not caught. Ten bytes
                // give NB "80" (8 × 10).
                byte[] bytes = (byte[]) message;

                setField(messageTypeIndex, fourText);

                setField(messageIndex, ProtocolController.getHexBytes(bytes));

                setField(numberOfBitsIndex, 8 * bytes.length + "");

                // Binary payloads also set MCLs and DCs to "1". Both fields are CONDITIONAL in
                // Data51, so they appear in the frame.
                setField(messageClassIndex, oneText);
                setField(dataCodingIndex, oneText);
            }
        }

        /**
         * Writes all 33 slots with 32 separators, using the same kind rule as Data6x.toString.
         */
        public String toString() {

            StringBuffer buffer;

            String field, value;

            buffer = new StringBuffer();

            for (int i = 0; i < fieldValues.length; i++) {

                if (i > 0) {

                    buffer.append(separator);
                }

                field = empty;

                // Goes through getField, not fieldValues, so DD is written as derived from DDT.
                value = getField(i);

                if ((fieldKind(i) == MANDATORY) || (fieldKind(i) == CONDITIONAL) && (value != null)) {

                    field = value;
                }



                buffer.append(field);
            }

            return buffer.toString();
        }

        static final String[] fieldNames = {

            "AdC", "OAdC", "AC", "NRq", "NAdC", "NT", "NPID", "LRq", "LRAd", "LPID",
            "DD", "DDT", "VP", "RPID", "SCTS", "Dst", "Rsn", "DSCTS", "MT", "NB",
            "Msg", "MMS", "PR", "DCs", "MCLs", "RPI", "CPg", "RPLy", "OTOA", "HPLMN",
            "Xser", "RES4", "RES5"};
        /**
         * Must equal the length of fieldNames and exceed every index constant (0 to 32), because
         * the kind tables are sized by it and indexed by those constants.
         */
        static final int fieldCount = 33;

        static final int recipientIndex = 0;
        static final int originatorIndex = 1;
        static final int authCodeIndex = 2;
        static final int notifyRequestIndex = 3;
        static final int notifyAddressIndex = 4;
        static final int notifyTypeIndex = 5;
        static final int notifyPidIndex = 6;
        static final int lookupRequestIndex = 7;
        static final int lookupAddressIndex = 8;
        static final int lookupPidIndex = 9;
        static final int deferredDeliveryIndex = 10;
        static final int deferredTimeIndex = 11;
        static final int validityPeriodIndex = 12;
        static final int replacePidIndex = 13;
        static final int serviceCenterTimestampIndex = 14;
        static final int deliveryStatusIndex = 15;
        static final int reasonIndex = 16;
        static final int dischargeTimestampIndex = 17;
        static final int messageTypeIndex = 18;
        static final int numberOfBitsIndex = 19;
        static final int messageIndex = 20;
        static final int moreMessagesIndex = 21;
        static final int priorityIndex = 22;
        static final int dataCodingIndex = 23;
        static final int messageClassIndex = 24;
        static final int replyPathIndicatorIndex = 25;
        static final int codePageIndex = 26;
        static final int replyPathIndex = 27;
        static final int otoaIndex = 28;
        static final int hplmnIndex = 29;
        static final int extraServicesIndex = 30;
        static final int reserved4Index = 31;
        static final int reserved5Index = 32;

        /**
         * codeMode0100 is written into NPID by the submit factories when a message carries command
         * data.
         */
        static final String codeMode0100 = "0100";
        static final String codeMode0339 = "0339";
        static final String codeMode0439 = "0439";
        static final String codeMode0539 = "0539";

        static final String subtype01 = "01";
        static final String subtype02 = "02";

        static final String flagOff = "0";
        static final String flagOn = "1";
        static final String flagTransparent = "2";

        String[] fieldValues;

        public Data5x() {

            fieldValues = new String[fieldNames.length];
        }

        /**
         * Same reading rule as the Data6x constructor, with 33 slots: extra tokens are dropped,
         * and fewer than 33 reported tokens raises UcpException after the loop.
         */
        public Data5x(StringController tokens) throws UcpException {

            String value;
            int count;

            fieldValues = new String[fieldNames.length];

            count = tokens.getTokenSize();

            for (int i = 0; tokens.hasTokens(); i++) {

                value = tokens.getElement();

                if (i < fieldNames.length) {
                    fieldValues[i] = value;
                }
            }

            if (count < fieldCount) {
                throw new UcpException("Data5x: invalid data field count (" + count + ")");
            }
        }

        protected int fieldKind(int index) {
            return CONDITIONAL;
        }
    }

    /**
     * Body of operation 01: five fixed fields kept in named members rather than an indexed table,
     * so setField from Operation does nothing here.
     */
    static class Data01 extends Operation {

        /**
         * Writes recipient, sender, NPI and type with a separator after each, using empty text for
         * nulls. The message is hex-encoded unless the type is "2". If encoding throws, the
         * message part is left empty.
         */
        public String toString() {

            StringBuffer buffer;

            buffer = new StringBuffer();

            buffer.append((recipient != null) ? recipient : "").append(separator);
            buffer.append((sender != null) ? sender : "").append(separator);
            buffer.append((sourceNpi != null) ? sourceNpi : "").append(separator);
            buffer.append((textType != null) ? textType : "").append(separator);

            if (messageText != null) {
                try {

                    if (typeTwo.equals(textType)) {
                        buffer.append(messageText);
                    } else {
                        buffer.append(ProtocolController.getHexBytes(messageText));
                    }

                } catch (Exception ignored) {
                }
            }
            return buffer.toString();
        }

        Data01() {

            super();
        }

        /**
         * Reads exactly five tokens in member order. Tokens after the fifth, such as the checksum,
         * are left unread.
         */
        Data01(StringController tokens) throws UcpException {

            recipient = tokens.getElement();
            sender = tokens.getElement();
            sourceNpi = tokens.getElement();
            textType = tokens.getElement();

            // Type "2" is kept raw. Otherwise the token is hex decoded into its text, and the raw
            // token is kept if that fails.
            if (typeTwo.equals(textType)) {

                messageText = tokens.getElement();

            } else {

                String value = tokens.getElement();

                try {

                    value = new String(GsmHelper.decodeIA5(value));
                } catch (Exception ignored) {
                }

                messageText = value;
            }
        }

        String recipient;
        String sender;
        String sourceNpi;
        String textType;
        String messageText;
    }

    /**
     * toString gives "A/" plus the detail for an accept. For a negative ack with error code 5 and
     * detail "x" it gives "N/05/x".
     */
    static class Response6x extends Acknowledgement {

        public String toString() {

            return "" + ackCode + '/'
                    + ((ackCode != acceptCode) ? (twoDigitFormat.format(errorCode) + '/') : "") + ((errorDetail == null) ? "" : errorDetail.toString());
        }

        Response6x(boolean acceptFlag) {

            super(acceptFlag);
        }

        /**
         * The ack letter is the first character of the first token. Any failure, including the
         * illegal-ack UcpException thrown inside the try, is rethrown as one parse error naming
         * the last token read.
         */
        Response6x(StringController tokens) throws UcpException {

            String value = null;

            try {

                value = tokens.getElement();

                ackCode = value.charAt(0);

                if (ackCode == negativeCode) {

                    value = tokens.getElement();

                    // A missing or non-numeric error code becomes 0 rather than failing the parse.
                    errorCode = parseIntOrZero(value);

                } else if (ackCode != acceptCode) {

                    throw new UcpException("Illegal ack type '" + ackCode + "'");
                }

                value = tokens.getElement();

                errorDetail = new TimestampField((value != null) ? value : "");

            } catch (Exception e) {

                throw new UcpException("Response6x: Error while parsing '" + value + "'");
            }
        }

        private static StringFormatter twoDigitFormat = new StringFormatter("%02d");

        int errorCode;
        TimestampField errorDetail;
    }

    /**
     * Second token depends on the ack: a DDMMYYHHMMSS date for 'A', an error code for 'N'.
     * toString writes the date back for an accept and the two-digit code for a negative ack.
     */
    static class Response5x extends Acknowledgement {

        public String toString() {

            String result = null;

            if (ackCode == acceptCode) {

                result = ("" + ackCode + '/' + formatDate(ackDate) + '/'
                        + ((errorDetail != null) ? errorDetail.toString() : ""));

            } else {

                result = ("" + ackCode + '/' + twoDigitFormat.format(errorCode) + '/'
                        + ((errorDetail != null) ? errorDetail.toString() : ""));
            }

            return result;
        }

        /**
         * Formats the detail's date as DDMMYYHHMMSS; a missing detail or date ends in the catch
         * and gives null.
         */
        String formatTimestamp() {

            try {

                // DDMMYYHHMMSS

                return dateFormat.format(errorDetail.date);

            } catch (Exception e) {

                return null;
            }
        }

        Response5x(boolean acceptFlag) {

            super(acceptFlag);
        }

        /**
         * Checked against the controller's reported token count before anything is read, so a
         * short frame fails without touching the tokens.
         */
        Response5x(StringController tokens) throws UcpException {

            if (tokens.getTokenSize() < 3) {
                throw new UcpException("Response5x: Not enough fields in Data!");
            }

            String value = null;

            try {


                value = tokens.getElement();
                ackCode = value.charAt(0);

                value = tokens.getElement();

                if (ackCode == acceptCode) {
                    // parseDate gives null instead of an exception for a malformed date, so an
                    // accept can carry a null ackDate, which toString writes as empty text.
                    ackDate = parseDate(value);
                } else if (ackCode == negativeCode) {
                    errorCode = parseIntOrZero(value);
                } else {
                    throw new UcpException("Response5x: Illegal ack type '" + ackCode + "'");
                }

                value = tokens.getElement();
                errorDetail = new TimestampField(value);

            } catch (Exception e) {

                throw new UcpException("Response5x: Error while parsing '" + value + "'");
            }
        }

        private static StringFormatter twoDigitFormat = new StringFormatter("%02d");

        Date ackDate;
        int errorCode;
        TimestampField errorDetail;
    }

    static class Data30 extends Operation {

        void setField(int index, Object o) {

            String result = null;

            if (o != null) {

                try {

                    switch (index) {

                        case validityDateIndex:

                        case deferredTimeIndex:
                            // DDMMYYHHMM
                            result = dateFormatShort.format((Date) o);
                            break;

                        default:

                            result = o.toString();
                    }

                } catch (Exception e) {

                    result = "";
                }
            }

            fieldValues[index] = result;
        }

        String getField(int index) {

            String result = fieldValues[index];

            // the flag is derived from the presence of the deferred date
            if (index == deferredDeliveryIndex) {

                result = (getField(deferredTimeIndex) != null) ? "1" : empty;
            }

            return result;
        }

        /**
         * Converts VP and DDT back to Date from DDMMYYHHMM, turning a parse failure into null.
         * Every other field is returned as its stored string.
         */
        Object getTypedField(int index) {

            String value;
            Object result;

            value = getField(index);

            result = value;

            if (value != null) {

                try {

                    switch (index) {

                        case validityDateIndex:

                        case deferredTimeIndex:
                            // DDMMYYHHMM
                            result = dateFormatShort.parse(value);
                            break;

                    }

                } catch (Exception e) {

                    switch (index) {

                        case validityDateIndex:

                        case deferredTimeIndex:
                            // DDMMYYHHMM
                            result = null;
                            break;

                    }
                }
            }

            return result;
        }

        static final String codeMode0100 = "0100";
        static final String codeMode0122 = "0122";
        static final String codeMode0131 = "0131";
        static final String codeMode0138 = "0138";
        static final String codeMode0339 = "0339";
        static final String codeMode0439 = "0439";
        static final String codeMode0539 = "0539";

        static final int recipientIndex = 0;
        static final int senderIndex = 1;
        static final int authIndex = 2;
        static final int notifyIndex = 3;
        static final int notifyAddressIndex = 4;
        static final int notifyPidIndex = 5;
        static final int deferredDeliveryIndex = 6;
        static final int deferredTimeIndex = 7;
        static final int validityDateIndex = 8;
        static final int messageIndex = 9;

        String[] fieldValues;

        public Data30() {

            fieldValues = new String[10];
        }

        /**
         * Reads into ten slots with the same rule as the Data5x constructor; fewer than ten
         * reported tokens raises UcpException after all tokens are consumed.
         */
        public Data30(StringController tokens) throws UcpException {

            String value;
            int count;

            fieldValues = new String[10];

            count = tokens.getTokenSize();

            for (int i = 0; tokens.hasTokens(); i++) {

                value = tokens.getElement();

                if (i < fieldValues.length) {

                    fieldValues[i] = value;
                }
            }

            if (count < fieldValues.length) {

                throw new UcpException("Data30: invalid data field count (" + count + ")");
            }
        }

        /**
         * Operation 30 has no kind table: each of the ten fields is written when getField returns
         * non-null, and as empty text otherwise.
         */
        public String toString() {

            StringBuffer buffer;

            String field, value;

            buffer = new StringBuffer();

            for (int i = 0; i < fieldValues.length; i++) {

                if (i > 0) {

                    buffer.append(separator);
                }

                field = empty;

                value = getField(i);
                if (value != null) {
                    field = value;
                }

                buffer.append(field);
            }

            return buffer.toString();
        }
    }

    /**
     * Common base of the response bodies. ackCode is 'A' or 'N' once built from a flag or parsed;
     * the no-argument constructor leaves it at the char default until a subclass parser sets it.
     */
    abstract static class Acknowledgement extends Operation {

        Acknowledgement() {
        }

        Acknowledgement(boolean acceptFlag) {

            ackCode = (acceptFlag) ? acceptCode : negativeCode;
        }

        static final char acceptCode = 'A';
        static final char negativeCode = 'N';

        char ackCode;
    }

    /**
     * Parses and prints exactly like Response6x; it only adds formatTimestamp.
     */
    static class Response01 extends Response6x {

        Response01(boolean acceptFlag) {

            super(acceptFlag);
        }

        Response01(StringController tokens) throws UcpException {

            super(tokens);
        }

        /**
         * Same as Response5x.formatTimestamp: the detail date as DDMMYYHHMMSS, or null on any
         * failure.
         */
        String formatTimestamp() {

            try {

                // DDMMYYHHMMSS
                return dateFormat.format(errorDetail.date);

            } catch (Exception e) {

                return null;
            }
        }
    }

    /**
     * Same layout as the 5x responses: ack, then date or error code, then detail.
     */
    static class Response30 extends Response5x {

        Response30(boolean acceptFlag) {

            super(acceptFlag);
        }

        Response30(StringController tokens) throws UcpException {

            super(tokens);
        }
    }

    /**
     * Base of every body. Its setField ignores the call, so only Data5x, Data6x and Data30 store
     * values through it.
     */
    abstract static class Operation {

        void setField(int index, Object value) {
        }
    }

    /**
     * toString gives sequence, length, direction and operation code, e.g. sequence 7, length 47,
     * 'O', "51" gives "07/00047/O/51".
     */
    static class Header {

        public String toString() {

            StringBuffer buffer;

            buffer = new StringBuffer();

            buffer.append(twoDigitFormat.format(sequenceNumber)).append('/');
            buffer.append(fiveDigitFormat.format(length)).append('/');
            buffer.append(direction).append('/');
            buffer.append(operationType);

            return buffer.toString();
        }

        /**
         * length stays 0 here; UCP.toString sets it just before the frame is written.
         */
        Header(String opID, int seq, char dir) {


            sequenceNumber = seq;
            direction = dir;
            operationType = opID;
        }

        /**
         * Reads four tokens in order. A parse failure names the token it stopped on, e.g. a length
         * of "abc" gives "Error while parsing 'abc'".
         */
        Header(StringController tokens) throws UcpException {

            String value = null;

            if (tokens.getTokenSize() < 4) {
                throw new UcpException("Not enough fields in Header!");
            }

            try {

                value = tokens.getElement();
                sequenceNumber = Integer.parseInt(value);

                value = tokens.getElement();
                length = Integer.parseInt(value);

                value = tokens.getElement();
                direction = value.charAt(0);

                value = tokens.getElement();
                operationType = value;

            } catch (Exception e) {

                throw new UcpException("UCP.header: Error while parsing '" + value + "'");
            }
        }

        private static StringFormatter twoDigitFormat = new StringFormatter("%02d");
        private static StringFormatter fiveDigitFormat = new StringFormatter("%05d");

        static final char originChar = 'O';
        static final char responseChar = 'R';

        int sequenceNumber;
        int length;
        char direction;
        String operationType;
    }

    /**
     * Used only in the parsing constructor, for debug output of message text and for failures
     * while building a UcpMessage.
     */
    private static CategoryIntf log = Configure.getCategory("com.elviren.sms.UCP");
    private final static boolean verbose = false;
    private final static boolean trace = false;

    // field kinds: always written / written only when set
    static final int MANDATORY = 1;
    /**
     * A kind table entry left at 0 matches neither value, and toString writes such a field as
     * empty text.
     */
    static final int CONDITIONAL = 2;

    static final String opSubmit = "01";
    static final String opDeliverReply = "02";
    static final String opResultReport = "03";
    static final String opSubmitTpdu = "30";
    static final String opChargeAdvice = "31";

    /**
     * Any operation code starting with "5" is answered and parsed as a Response5x.
     */
    static final String prefixResponse = "5";

    static final String opSubmitRequest = "51";
    static final String opDeliverRequest = "52";
    static final String opStatusReport = "53";
    static final String opCancel = "54";
    static final String opInquiry = "55";
    static final String opModify = "56";
    static final String opModifyAlias = "56";
    static final String opBatch = "57";
    static final String opSessionEnd = "60";
    static final String opReserved = "61";

    static final String typeTwo = "2";
    static final String typeThree = "3";
    static final String typeFour = "4";

    /**
     * Frame markers: the parser requires them at both ends, and toString puts them around body
     * plus checksum.
     */
    protected static final char stx = 0x02;
    protected static final char etx = 0x03;
    protected static final char separator = '/';

    private static final StringFormatter hexFormat = new StringFormatter("%02X");
    private final static String empty = new String();
    /**
     * Shared by every date field: ten digits for VP and DDT, twelve for SCTS, DSCTS and response
     * dates.
     */
    private final static SimpleDateFormat dateFormatShort = new SimpleDateFormat("ddMMyyHHmm");
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
    private static final StringFormatter threeDigitFormat = new StringFormatter("%03d");

    /**
     * message is set only when parsing an origin frame of operation 01, 52 or 53 whose Message is
     * built without error; otherwise it stays null.
     */
    Header header;
    Operation operation;
    Message message;

    /**
     * Builds an empty response frame; the ack letter comes from acceptFlag. An unknown code throws
     * IllegalArgumentException.
     */
    UCP(String identifier, int seq, boolean acceptFlag) {

        header = new Header(identifier, seq, Header.responseChar);

        // The "5" prefix test comes first, so 51 to 58 all give Response5x, while "01" and "30"
        // are matched exactly.
        if (header.operationType.startsWith(prefixResponse)) {

            operation = new Response5x(acceptFlag);

        } else if (header.operationType.startsWith("6")) {

            operation = new Response6x(acceptFlag);
        } else if (header.operationType.equals("01")) {

            operation = new Response01(acceptFlag);
        } else if (header.operationType.equals("30")) {

            operation = new Response30(acceptFlag);
        }

        if (operation == null) {

            throw new IllegalArgumentException("UNKNOWN OPERATION TYPE: " + identifier);
        }
    }

    /**
     * Builds an empty origin body for the given code. The tests are independent, but each code
     * matches only one branch.
     */
    UCP(String identifier, int seq) {

        header = new Header(identifier, seq, Header.originChar);

        if ("51".equals(identifier)) {
            operation = new Data51();
        }
        if ("52".equals(identifier)) {
            operation = new Data52();
        }
        if ("53".equals(identifier)) {
            operation = new Data53();
        }
        if ("54".equals(identifier)) {
            operation = new Data54();
        }
        if ("55".equals(identifier)) {
            operation = new Data55();
        }
        if ("56".equals(identifier)) {
            operation = new Data56();
        }
        if ("57".equals(identifier)) {
            operation = new Data57();
        }
        if ("58".equals(identifier)) {
            operation = new Data58();
        }
        if ("60".equals(identifier)) {
            operation = new Data60();
        }
        if ("61".equals(identifier)) {
            operation = new Data61();
        }
        if ("01".equals(identifier)) {
            operation = new Data01();
        }
        if ("30".equals(identifier)) {
            operation = new Data30();
        }

        if (operation == null) {
            throw new IllegalArgumentException("UNKNOWN OPERATION TYPE: " + identifier);
        }
    }

    /**
     * Frame parser: header first, then the body class chosen by direction and operation code, with
     * the token stream shared in that order. It throws UcpException for bad markers, bad fields or
     * an unknown code.
     */
    UCP(String s) throws UcpException {

        // A frame is refused when either marker is missing. The markers are cut off, and the
        // trailing checksum stays in the token stream.
        if (!s.startsWith("" + stx) || !s.endsWith("" + etx)) {
            throw new UcpException("Unable to parse frame. Doesn't start or end with STX/ETX");
        }

        StringController tokens = new StringController(s.substring(1, s.length() - 1), '/');

        header = new Header(tokens);

        // Only 'R' counts as a response; any other direction letter is parsed as an origin
        // operation.
        if (header.direction == Header.responseChar) {

            if (header.operationType.startsWith(prefixResponse)) {

                operation = new Response5x(tokens);
            } else if (header.operationType.startsWith("6")) {

                operation = new Response6x(tokens);
            } else if (header.operationType.equals("01")) {

                operation = new Response01(tokens);
            } else if (header.operationType.equals("30")) {

                operation = new Response30(tokens);
            }

        } else {

            if ("53".equals(header.operationType)) {

                // Besides keeping the body, turns it into a StatusReportMessage. Its id is the
                // SCTS text, its timestamp is DSCTS parsed, and its status comes from Dst, Rsn and
                // the decoded Msg.
                Data53 data53 = new Data53(tokens);

                operation = data53;

                StatusReportMessage statusReport = new StatusReportMessage();

                statusReport.setMessageId(data53.getField(Data53.serviceCenterTimestampIndex));
                statusReport.setSender(data53.getField(Data53.originatorIndex));
                statusReport.setRecipient(data53.getField(Data53.recipientIndex));
                statusReport.setTimestamp((Date) data53.getTypedField(Data53.dischargeTimestampIndex));

                UcpStatus status = new UcpStatus();

                status.setStatus(data53.getField(Data53.deliveryStatusIndex));

                try {
                    // A missing or non-numeric Rsn leaves the reason code unset instead of failing
                    // the parse.
                    status.setReasonCode(Integer.parseInt(data53.getField(Data53.reasonIndex)));
                } catch (Exception ignored) {
                }

                try {
                    // With no Msg, the cast value is null and new String throws; the description
                    // then stays unset.
                    status.setDescription(new String((byte[]) data53.getTypedField(Data53.messageIndex)));
                } catch (Exception ignored) {
                }

                statusReport.setStatus(status);

                message = statusReport;

            } else if ("51".equals(header.operationType)) {

                Data51 data51 = new Data51(tokens);

                operation = data51;

            } else if ("52".equals(header.operationType)) {

                Data52 data52 = new Data52(tokens);

                operation = data52;

                // A failure here is only logged. operation is already set, so the frame still
                // parses, with message left null.
                try {

                    UcpMessage ucpMessage = new UcpMessage();

                    ucpMessage.setMessageId(data52.getField(Data52.serviceCenterTimestampIndex));

                    String messageText = null;

                    byte[] bytes = (byte[]) data52.getTypedField(Data52.messageIndex);

                    if (bytes != null) {
                        messageText = new String(bytes);
                    }

                    // MT 4 is passed on as raw bytes (MT_BINARY). Anything else is treated as GSM
                    // text and converted to ISO (MT_TEXT).
                    if (UCP.Data5x.fourText.equals(data52.getField(Data52.messageTypeIndex))) {

                        if (log.isDebug()) {
                            log.setDebug("UCP(String): TRANSPARENT MESSAGE: " + ProtocolController.formatString(messageText));
                        }

                        // For MT 4, the decoded Msg bytes are handed over as they are; no
                        // GSM-to-ISO conversion is applied.
                        ucpMessage.setType(Message.MT_BINARY);
                        ucpMessage.setMessage(bytes);


                    } else {

                        if (log.isDebug()) {
                            log.setDebug("UCP(String): TEXT MESSAGE: " + ProtocolController.formatString(messageText));
                        }

                        ucpMessage.setType(Message.MT_TEXT);
                        ucpMessage.setMessage(GsmHelper.gsm2iso(messageText));
                    }

                    ucpMessage.setSender(data52.getField(Data52.originatorIndex));
                    ucpMessage.setRecipient(data52.getField(Data52.recipientIndex));

                    ucpMessage.setTimestamp(new Date());

                    message = ucpMessage;

                } catch (Exception e) {

                    log.setFatal("UCP(): OP52 - could not create UcpMessage (" + e + ")");
                }

            } else if ("54".equals(header.operationType)) {

                Data54 data54 = new Data54(tokens);

                operation = data54;

            } else if ("55".equals(header.operationType)) {

                Data55 data55 = new Data55(tokens);

                operation = data55;

            } else if ("56".equals(header.operationType)) {

                Data56 data56 = new Data56(tokens);

                operation = data56;

            } else if ("57".equals(header.operationType)) {

                Data57 data57 = new Data57(tokens);

                operation = data57;

            } else if ("58".equals(header.operationType)) {

                Data58 data58 = new Data58(tokens);

                operation = data58;

            } else if ("01".equals(header.operationType)) {

                Data01 data01 = new Data01(tokens);

                operation = data01;

                try {

                    UcpMessage ucpMessage = new UcpMessage();

                    // Operation 01 carries no service-centre timestamp, so the id is the current
                    // time as DDMMYYHHMMSS.
                    ucpMessage.setMessageId(dateFormat.format(new Date()));

                    // messageText already holds the hex-decoded text from the Data01 constructor,
                    // so a binary message is passed on as that string.
                    if (Data5x.fourText.equals(data01.textType)) {

                        ucpMessage.setType(Message.MT_BINARY);
                        ucpMessage.setMessage(data01.messageText);

                    } else {

                        ucpMessage.setType(Message.MT_TEXT);
                        ucpMessage.setMessage(GsmHelper.gsm2iso(data01.messageText));
                    }

                    ucpMessage.setSender(data01.sender);
                    ucpMessage.setRecipient(data01.recipient);

                    ucpMessage.setTimestamp(new Date());

                    message = ucpMessage;

                } catch (Exception e) {

                    log.setFatal("UCP(): OP01 - could not create UcpMessage (" + e + ")");
                }

            } else if ("60".equals(header.operationType)) {

                Data60 data60 = new Data60(tokens);

                operation = data60;

            } else if ("61".equals(header.operationType)) {

                Data61 data61 = new Data61(tokens);

                operation = data61;

            } else if ("30".equals(header.operationType)) {

                Data30 data30 = new Data30(tokens);

                operation = data30;
            }
        }

        // Reached for an unknown code in either direction, since no branch set operation.
        if (operation == null) {

            throw new UcpException("UNKNOWN OPERATION: " + ProtocolController.formatString(s));
        }
    }

    /**
     * Builds STX, then header/data/ and the checksum of that text, then ETX. The header length is
     * recomputed each time, so fields changed since the last call are counted.
     */
    public String toString() {

        String data = operation.toString();

        // 17 covers the 13-character header, the separator after it, the trailing separator and
        // the two checksum digits: a 30-character body gives length 47.
        header.length = 17 + data.length();

        StringBuffer buffer = new StringBuffer();
        buffer.append(header.toString()).append('/').append(data).append('/');

        String body = buffer.toString();

        buffer.setLength(0);
        // The checksum covers everything between STX and the checksum itself, trailing separator
        // included.
        buffer.append(stx).append(body).append(checksum(body)).append(etx);

        return buffer.toString();
    }

    /**
     * Response with the same operation code and sequence number as this frame, accepted or
     * negative by flag.
     */
    DefaultIntf copyWithFlag(boolean flag) {

        return new UCP(header.operationType, header.sequenceNumber, flag);
    }

    public byte[] getByteArray() {

        return toString().getBytes();
    }

    /**
     * The sequence number, which pairs an answer with its request.
     */
    public Object getObject() {

        return new Integer(header.sequenceNumber);
    }

    /**
     * True for response frames ('R'), false for any other direction.
     */
    public boolean getBoolean() {

        return (header.direction == Header.responseChar);
    }

    /**
     * False for non-response bodies as well as for negative acks.
     */
    boolean isAccepted() {

        if (operation instanceof Acknowledgement) {

            Acknowledgement ack = (Acknowledgement) operation;

            return Acknowledgement.acceptCode == ack.ackCode;
        }

        return false;
    }

    /**
     * Only negative acks give text: "Error code N - " followed by the detail text. It returns null
     * for accepts and for origin bodies.
     */
    String getErrorText() {

        if (operation instanceof Acknowledgement) {

            Acknowledgement ack = (Acknowledgement) operation;

            if (Acknowledgement.negativeCode == ack.ackCode) {

                if (ack instanceof Response6x) {

                    Response6x response6x = (Response6x) ack;

                    return "Error code " + response6x.errorCode + " - " + response6x.errorDetail.text;

                } else if (ack instanceof Response5x) {

                    Response5x response5x = (Response5x) ack;

                    return "Error code " + response5x.errorCode + " - " + response5x.errorDetail.text;
                }
                return ack.toString();
            }
        }

        return null;
    }

    /**
     * Builds operation 51 from a Message. The trial status decides footer text and whether binary
     * needs a SmartMessage. Payload, DCS, validity, notification, user data header and deferred
     * delivery are filled in that order.
     */
    static UCP createSubmit(Message msg, License license, boolean flag, int refSeq) throws MessageException {

        boolean trialLic = LicenseVerify.getTrial(license);

        // A non-trial license is still treated as trial when flag is set and the license names a
        // different product than the one this code expects.
        if (!trialLic && flag) {
            if (!"cconnect-UCP".equals(license.getProduct())) {
                trialLic = true;
            }
        }
        UCP ucp = new UCP(opSubmitRequest, refSeq);
        UCP.Data51 op = (Data51) ucp.operation;

        op.setField(Data51.recipientIndex, msg.getRecipient());
        op.setField(Data51.originatorIndex, msg.getSender());

        switch (msg.getType()) {

            case Message.MT_BINARY:

                // Under a trial license, only SmartMessage instances may send binary payloads.
                if (trialLic) {

                    if (!(msg instanceof SmartMessage)) {
                        throw new MessageException("SmartMessage not supported with this license ");
                    }
                }

                op.setPayload(msg.getBytes(), Data51.fourText);

                break;

            default:

                // The trial status is passed to getTextWithFooter, and the returned text is stored
                // as MT 3 GSM hex by setPayload.
                String text = msg.getTextWithFooter(trialLic);

                op.setPayload(text, UCP.Data5x.threeText);
        }

        // set DCS
        String text = ProtocolController.formatString(TPDU.getDCS(msg));
        // Xser starts with "02" and "01" followed by the DCS text. setField replaces any earlier
        // Xser, so this must run before the user data header is appended below.
        op.setField(UCP.Data51.extraServicesIndex, "02" + "01" + text);

        if (msg instanceof SmsMessage) {

            SmsMessage sms = (SmsMessage) msg;

            // validity period
            if (sms.hasValidityPeriod()) {
                // Stored as DDMMYYHHMM by Data5x.setField.
                op.setField(Data51.validityPeriodIndex, sms.getValidityPeriodAsDate());
            }

            // notification
            if (sms.requestStatusReport()) {

                // Asks for a status report with NT "7", sent to the message's sender address.
                op.setField(Data51.notifyRequestIndex, UCP.Data5x.oneText);
                op.setField(Data51.notifyTypeIndex, UCP.Data5x.sevenText);
                op.setField(Data51.notifyAddressIndex, sms.getSender());
            }

            if (sms.containsUserDataHeader()) {

                // The header block is "01", its length text, then the header as hex, and goes
                // after the DCS block inside Xser.
                byte[] header = sms.getUserDataHeader();

                String udhLen = ProtocolController.formatString(header.length);

                op.appendField(Data51.extraServicesIndex, "01" + udhLen + ProtocolController.getHexBytes(header));
            }
        }

        if (msg instanceof UcpMessage) {

            // Runs after the SmsMessage block, so it can override values set there. A null
            // deferred date clears DDT, and DD is then written empty.
            UcpMessage ucpMsg = (UcpMessage) msg;

            // deferred delivery date
            op.setField(Data51.deferredTimeIndex, ucpMsg.getDeferredDelivery());

            if (ucpMsg.getCommandData() != null) {

                // Command data replaces the notification address set for a status report, and NT
                // below replaces its "7".
                op.setField(Data51.notifyPidIndex, UCP.Data5x.codeMode0100);
                op.setField(Data51.notifyAddressIndex, ucpMsg.getCommandData());

                // Command types 2 to 7 map to the same digit; any other value, e.g. 1 or 9, gives
                // NT "0".
                switch (ucpMsg.getCommandType()) {

                    case 2:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.oneText);
                        break;

                    case 3:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.threeText);
                        break;

                    case 4:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.fourText);
                        break;

                    case 5:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.fiveText);
                        break;

                    case 6:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.sixText);
                        break;

                    case 7:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.sevenText);
                        break;

                    default:
                        op.setField(Data51.notifyTypeIndex, UCP.Data5x.zeroText);
                        break;
                }
            }
        }

        return ucp;
    }

    /**
     * Builds operation 01 with text only. The text is stored unencoded with type "3", and
     * Data01.toString hex-encodes it when the frame is written.
     */
    static UCP createTextSubmit(Message msg, License license, boolean flag, int refSeq) throws MessageException {

        boolean trialLic = LicenseVerify.getTrial(license);

        if (!trialLic && flag) {
            if (!"cconnect-UCP".equals(license.getProduct())) {
                trialLic = true;
            }
        }

        UCP ucp = new UCP(opSubmit, refSeq);
        UCP.Data01 op = (Data01) ucp.operation;

        op.recipient = msg.getRecipient();
        op.sender = msg.getSender();

        switch (msg.getType()) {

            case Message.MT_BINARY:

                // Operation 01 has no field for binary data, so such messages are refused before
                // any text is read.
                throw new MessageException("Binary data not supported by Operation 01");

            default:

                String text = msg.getTextWithFooter(trialLic);

                op.textType = UCP.Data5x.threeText;
                op.messageText = text;

                break;
        }

        return ucp;
    }

    /**
     * Builds operation 30. It fills recipient, sender, GSM text as hex, validity, notification and
     * deferred delivery; there is no message type field and binary is refused.
     */
    static UCP createTpduSubmit(Message msg, License license, boolean flag, int refSeq) throws MessageException {

        boolean trialLic = LicenseVerify.getTrial(license);

        if (!trialLic && flag) {
            if (!"cconnect-UCP".equals(license.getProduct())) {
                trialLic = true;
            }
        }

        UCP ucp = new UCP(opSubmitTpdu, refSeq);
        UCP.Data30 op = (Data30) ucp.operation;

        op.setField(Data30.recipientIndex, msg.getRecipient());
        op.setField(Data30.senderIndex, msg.getSender());

        switch (msg.getType()) {

            case Message.MT_BINARY:

                throw new MessageException("Binary data not supported by Operation 30");

            default:

                String text = msg.getTextWithFooter(trialLic);

                // ISO text converted to GSM characters, then hex-encoded, in the same way as
                // setPayload for type "3".
                op.setField(Data30.messageIndex, ProtocolController.getHexBytes(GsmHelper.iso2gsm(text)));

                break;
        }

        if (msg instanceof SmsMessage) {

            SmsMessage sms = (SmsMessage) msg;

            // validity period
            if (sms.hasValidityPeriod()) {
                op.setField(Data30.validityDateIndex, sms.getValidityPeriodAsDate());
            }

            // notification
            if (sms.requestStatusReport()) {

                // Operation 30 has no notification-type field, so only the request flag and the
                // sender address are set.
                op.setField(Data30.notifyIndex, "1");
                op.setField(Data30.notifyAddressIndex, sms.getSender());
            }
        }

        if (msg instanceof UcpMessage) {

            UcpMessage ucpMsg = (UcpMessage) msg;

            // deferred delivery date
            op.setField(Data30.deferredTimeIndex, ucpMsg.getDeferredDelivery());

            // Sets NPID and replaces the notification address; no type is recorded for operation
            // 30.
            if (ucpMsg.getCommandData() != null) {

                op.setField(Data30.notifyPidIndex, Data30.codeMode0100);
                op.setField(Data30.notifyAddressIndex, ucpMsg.getCommandData());
            }
        }

        return ucp;
    }

    // sum of all bytes, lowest 8 bits as two hex digits
    protected static String checksum(String s) {

        int sum;
        byte[] bytes;

        bytes = s.getBytes();

        sum = 0x00;

        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, but masking with 0xFF below gives the same low 8 bits as an
            // unsigned sum.
            sum += bytes[i];
        }

        // For body "AB" the sum is 65 + 66 = 131, giving "83".
        return hexFormat.format(sum & 0xFF);
    }

    private static Date parseDate(String s) {

        if (s == null) {
            return null;
        }

        ParsePosition pos = new ParsePosition(0);

        // The ParsePosition form returns null on failure instead of throwing, and ignores any
        // characters after a complete date.
        return dateFormat.parse(s, pos);
    }

    /**
     * Empty text for null, so callers can concatenate the result directly.
     */
    private static String formatDate(Date d) {

        if (d == null) {
            return "";
        }
        return dateFormat.format(d);
    }

    /**
     * Null or non-numeric input gives 0, e.g. "xx" gives 0 and "07" gives 7.
     */
    private static int parseIntOrZero(String s) {

        if (s == null) {
            return 0;
        }
        try {

            return Integer.parseInt(s);

        } catch (Exception e) {
            return 0;
        }
    }

    static void setup(String[] argv) {
    }

    static void init(String[] argv) {
    }

    private static void reset(String groupIndexPort, int rules) {
    }

    /**
     * Writes the formatString form of s to standard output.
     */
    private static void printFormatted(String s) {

        System.out.println(ProtocolController.formatString(s));
    }
}
