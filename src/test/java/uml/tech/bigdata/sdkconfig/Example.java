/*
 * Builds both alarm SDKs from one base URL and prints every alarm each holds: the plain codes read
 * from the XML file, then each SPN.FMI entry listed under each user code in the engine JSON file.
 * Both SDKs read the same type file. The type found for an engine alarm is looked up twice: once
 * by type alone and once together with its user code.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.json.JSONObject;

/**
 * Prints every alarm of a config server, e.g. the stand-in in stubs/config-server.
 * Argument: the server's base URL, such as http://127.0.0.1:8080
 */
public class Example {

    public static void main(String[] args) {
        // With no argument, the loopback address on port 8080 is used.
        String base = args.length > 0 ? args[0] : "http://127.0.0.1:8080";

        AlarmSdk alarmSdk = new AlarmSdk(base + "/alarm_code.xml", base + "/alarmType.json");
        for (String code : alarmSdk.getAlarmMap().keySet()) {
            System.out.println(code + " " + alarmSdk.getName(code) + " 类别 " + alarmSdk.getType(code)
                    + " " + alarmSdk.getTypeName(code) + " 等级 " + alarmSdk.getLevel(code));
        }

        EngineAlarmSdk engineSdk = new EngineAlarmSdk(base + "/engine_alarm_code.json", base + "/alarmType.json");
        // alarmObject is two levels deep: user code, then an object keyed by SPN.FMI strings such
        // as "100.1".
        for (String userCode : engineSdk.alarmObject.keySet()) {
            JSONObject alarms = engineSdk.alarmObject.getJSONObject(userCode);
            for (String spnFmi : alarms.keySet()) {
                String type = engineSdk.getType(userCode, spnFmi);
                System.out.println(userCode + " " + spnFmi + " " + engineSdk.getName(userCode, spnFmi)
                        + " 等级 " + engineSdk.getLevel(userCode, spnFmi) + " 类别 " + type
                        + " " + engineSdk.getTypeName(type) + " / " + engineSdk.getTypeName(userCode, type)
                        + " 备注 " + engineSdk.getNote(userCode, spnFmi));
            }
        }
    }
}
