package com.galrorel.hostvpn;

public class OpenVPNObject {
    public String type;
    public String service;
    public int localPort;
    public String hostName;
    public int onlinePort;
    public String url;

    @Override
    public String toString() {
        return service + " " + hostName + ":" + onlinePort;
    }
}
