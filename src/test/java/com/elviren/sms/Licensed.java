package com.elviren.sms;

import com.elviren.license.License;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Tests begin behind the licence check, which refuses every key here: this sets on a service what
 * a successful init would have set, and starts the event dispatcher as init does.
 */
final class Licensed {
    private Licensed() {
    }

    /** The licence init would have validated: product and version set, not a trial. */
    static License license(String product) {
        License license = new License();
        license.setProduct(product);
        license.setVersion("1.2");
        return license;
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class c = (target instanceof Class) ? (Class) target : target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target instanceof Class ? null : target, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void ready(AbstractSmsService service, Properties config) {
        service.properties = config;
        service.keepAliveInterval = Integer.parseInt(config.getProperty(AbstractSmsService.CFG_SMS_KEEP_ALIVE_INTERVAL, "60"));
        service.startDispatcher();
        service.setInitialized(true);
    }

    /** UCPService over TCP: send link, optional receive link and large-volume session. */
    static UCPService ucp(int sendPort, int receivePort, boolean largeVolume, String shortId, String password,
                          int operation, long timeout) throws Exception {
        return ucp(new UCPService(), sendPort, receivePort, largeVolume, shortId, password, operation, timeout);
    }

    static UCPService ucp(UCPService service, int sendPort, int receivePort, boolean largeVolume, String shortId,
                          String password, int operation, long timeout) throws Exception {
        set(UCPService.class, "license", license(UCPService.MODULE_NAME));
        set(UCPService.class, "intPrefix", "00");
        set(service, "connectorType", UCPService.CONNECTOR_TCP);
        set(service, "connectorTimeout", timeout);
        set(service, "submitOperation", operation);
        set(service, "tcpSendHost", "127.0.0.1");
        set(service, "tcpSendPort", sendPort);
        set(service, "tcpReceiveHost", receivePort > 0 ? "127.0.0.1" : null);
        set(service, "tcpReceivePort", receivePort);
        set(service, "largeVolume", largeVolume);
        set(service, "localPort", 0);
        set(service, "shortId", shortId);
        set(service, "password", password);
        ready(service, new Properties());
        return service;
    }

    /** CIMD2Service logging in as the given user; smeType 0 send-only, 1 query, 2 receive. */
    static CIMD2Service cimd2(int port, String login, String password, int smeType) throws Exception {
        CIMD2Service service = new CIMD2Service();
        set(CIMD2Service.class, "license", license(CIMD2Service.MODULE_NAME));
        set(service, "host", "127.0.0.1");
        set(service, "port", port);
        set(service, "login", login);
        set(service, "password", password);
        set(service, "smeType", smeType);
        set(service, "pollInterval", 1);
        ready(service, new Properties());
        return service;
    }

    static GSMService gsm(Properties config) throws Exception {
        GSMService service = new GSMService();
        set(service, "config", config);
        set(service, "pin", config.getProperty(GSMService.CONFIG_PIN));
        TPDU.license = license("cconnect");
        ready(service, config);
        return service;
    }
}
