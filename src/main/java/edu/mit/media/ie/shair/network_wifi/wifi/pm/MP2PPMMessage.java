/*
 * Holds one peer-manager datagram as a command word, a source node ID and named arguments, and
 * converts between that object and a single space-separated text line. toString writes "command
 * sourceID name=value ...", and the String constructor parses it back. Spaces and percent signs
 * inside values are escaped so they survive the split. Argument order on the wire follows HashMap
 * iteration and is unspecified.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.pm;

import java.util.HashMap;
import java.util.Map;

public class MP2PPMMessage {
    /////////////////////////////////////////////////////////////// PROPERTIES
    public String command;
    public String sourceID;
    public Map<String,String> argMap;
    public boolean valid;

    public MP2PPMMessage(String command, String sourceID, Map<String,String> argMap) {
        this.command = command;
        this.sourceID = sourceID;
        this.argMap = argMap;
    }

    public MP2PPMMessage(String command, String sourceID) {
        this(command, sourceID, null);
    }

    /**
     * Fewer than two tokens leave valid false, but argMap is still created empty. Each later token
     * is split at its first '=' only, so "k=a=b" gives k -> "a=b", and a token with no '=' becomes
     * a flag mapped to "". Consecutive spaces yield empty tokens, which are stored as an
     * empty-named flag.
     */
    public MP2PPMMessage(String rawMessage) {
        String token[] = rawMessage.split(" ");  // space as separator

        if(token.length < 2) {
            valid = false;
        } else {
            valid = true;
            command = token[0];
            sourceID = token[1];
        }

        argMap = new HashMap<String,String>();
        if(token.length < 3) {
            return;
        }

        for(int i=2; i<token.length; i++) {
            String arg[] = token[i].split("=", 2);
            if(arg.length == 2) {
                argMap.put(arg[0], decodeSpace(arg[1]));
            } else {
                argMap.put(arg[0], "");
            }
        }
    }

    /**
     * '%' is escaped before the space, and decodeSpace undoes them in reverse order, so "a b%"
     * becomes "a%20b%25" and decodes back to "a b%". Names are not escaped, so they must not
     * contain spaces or '='.
     */
    private String encodeSpace(String src) {
        src = src.replaceAll("%","%25");
        src = src.replaceAll(" ","%20");
        return src;
    }

    private String decodeSpace(String src) {
        src = src.replaceAll("%20"," ");
        src = src.replaceAll("%25","%");
        return src;
    }

    /**
     * Rejects a null name or value and an empty name. An argMap left null by the two-argument
     * constructor is created on demand.
     */
    public boolean setArg(String name, String value) {
        boolean set = false;
        if (name == null || value == null || name.length() == 0) {
            return false;
        }
        if(argMap == null) {
            argMap = new HashMap<String,String>();
        }
        argMap.put(name, value);
        set = true;
        return set;
    }

    public boolean setArg(String name, int value) {
        String vStr = Integer.toString(value);
        return setArg(name, vStr);
    }

    public boolean setArg(String name) {
        return setArg(name, "");
    }

    public String toString() {
        String msg = command + " " + sourceID;
        if(argMap == null) {
            return msg;
        }
        for (String name : argMap.keySet()) {
            String value = encodeSpace(argMap.get(name));
            // An empty value is written as a bare name, which the parser reads back as "", so
            // setArg(name) survives the round trip.
            if(value.length() > 0)
                msg += " " + name + "=" + value;
            else
                msg += " " + name;
        }
        return msg;
    }

    public String getArg(String name) {
        return argMap.get(name);
    }

}
