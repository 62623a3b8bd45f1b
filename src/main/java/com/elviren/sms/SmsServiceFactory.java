/*
 * Turns a service name into a class name: null and "GSM" select GSMService, "UCP" selects
 * UCPService, and any other text is used as a fully qualified class name. The class is then loaded
 * and created through its no-argument constructor. Any failure, including an object that does not
 * implement SmsService, is reported as a MessageException.
 */
package com.elviren.sms;

/**
 * Creates SMS services by name ("GSM", "UCP") or by class name;
 * the GSM service is the default.
 */
class SmsServiceFactory {
    public static SmsService createSmsService(String serviceName)
            throws MessageException {
        SmsService  service = null;

        String className = serviceName;

        try {
            if (className == null) {
                className = "com.elviren.sms.GSMService";
            }
            else if ("GSM".equals(className)) {
                className = "com.elviren.sms.GSMService";
            }
            else if ("UCP".equals(className)) {
                className = "com.elviren.sms.UCPService";
            }

            Class cls = Class.forName(className);
            // The class needs an accessible no-argument constructor; otherwise an exception
            // arrives in the catch below.
            Object o = cls.newInstance();

            if (o instanceof SmsService) {
                service = (SmsService)o;
            }

            if (service == null) {
                throw new MessageException("couldn't create SmsService");
            }
        }
        catch (Exception e) {
            throw new MessageException("error in create SmsService", e);
        }

        return service;
    }
}
