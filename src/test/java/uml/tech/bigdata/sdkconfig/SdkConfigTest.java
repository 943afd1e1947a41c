/*
 * Runs each SDK against a real HTTP server that serves files from disk: either the config-server
 * folder or a temporary copy that a test rewrites. serve starts the server and keeps it in a field
 * so that stop can shut it down after each test, so every test calls serve before stop runs. The
 * tests cover lookups by code, misses returning null, refusing an XML file that invokes other
 * classes, an engine file that is no JSON object, and cron-driven reloading.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.http.server.SimpleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class SdkConfigTest {
    /**
     * The relative path is resolved against the working directory the tests run in.
     */
    private static final File STUBS = new File("stubs/config-server");

    /**
     * A fresh empty folder for each test, used where the served files must be altered.
     */
    @TempDir
    File dir;

    private SimpleServer server;

    /** Serves the folder on a free loopback port and answers its base URL. */
    private String serve(File root) {
        int port = NetUtil.getUsableLocalPort();
        server = new SimpleServer("127.0.0.1", port).setRoot(root);
        server.start();
        return "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.getRawServer().stop(0);
    }

    @Test
    void alarmSdkAnswersEachCode() {
        String base = serve(STUBS);
        AlarmSdk sdk = new AlarmSdk(base + "/alarm_code.xml", base + "/alarmType.json");
        assertEquals("制动气压低", sdk.getName("A001"));
        assertEquals("1", sdk.getType("A001"));
        assertEquals("制动系统", sdk.getTypeName("A001"));
        assertEquals("2", sdk.getLevel("A001"));
        assertEquals("冷却液温度高", sdk.getName("A002"));
        assertEquals("2", sdk.getType("A002"));
        assertEquals("冷却系统", sdk.getTypeName("A002"));
        assertEquals("3", sdk.getLevel("A002"));
        assertEquals("GW2", sdk.getConfig("A002").get("对应网关"));
        // An unknown code gives null for both the name and the config rather than throwing.
        assertNull(sdk.getName("X999"));
        assertNull(sdk.getConfig("X999"));
    }

    @Test
    void alarmFileThatCallsOtherClassesIsRefused() {
        // The type file is copied unchanged, so only the alarm file differs from the working
        // stubs.
        FileUtil.copy(new File(STUBS, "alarmType.json"), dir, true);
        // This XML body asks for System.setProperty to be run before it yields an empty list.
        FileUtil.writeUtf8String("<java><void class=\"java.lang.System\" method=\"setProperty\">"
                + "<string>sdkconfig.called</string><string>yes</string></void>"
                + "<object class=\"java.util.ArrayList\"/></java>", new File(dir, "alarm_code.xml"));
        String base = serve(dir);
        assertThrows(RuntimeException.class, () -> new AlarmSdk(base + "/alarm_code.xml", base + "/alarmType.json"));
        // The property is still unset, which shows the call never ran before the refusal.
        assertNull(System.getProperty("sdkconfig.called"));
    }

    @Test
    void engineAlarmSdkAnswersEachSpnFmi() {
        String base = serve(STUBS);
        EngineAlarmSdk sdk = new EngineAlarmSdk(base + "/engine_alarm_code.json", base + "/alarmType.json");
        assertEquals("机油压力过低", sdk.getName("U100", "100.1"));
        assertEquals("3", sdk.getLevel("U100", "100.1"));
        assertEquals("1", sdk.getType("U100", "100.1"));
        assertEquals("立即停车检查", sdk.getNote("U100", "100.1"));
        assertEquals("NOx传感器信号异常", sdk.getName("U200", "3226.2"));
        assertEquals("1", sdk.getLevel("U200", "3226.2"));
        assertEquals("3", sdk.getType("U200", "3226.2"));
        assertEquals("检查传感器线束", sdk.getNote("U200", "3226.2"));
        // A known user code with an unknown SPN.FMI still gives null.
        assertNull(sdk.getName("U100", "999.9"));
    }

    @Test
    void engineAlarmSdkAnswersTypeNames() {
        String base = serve(STUBS);
        EngineAlarmSdk sdk = new EngineAlarmSdk(base + "/engine_alarm_code.json", base + "/alarmType.json");
        assertEquals("制动系统", sdk.getTypeName("1"));
        // Type "9" has no name in the shared table.
        assertNull(sdk.getTypeName("9"));
        // The same type "1" has a different name in U100's own table than in the shared one, and
        // U200 has no entry for it at all.
        assertEquals("制动", sdk.getTypeName("U100", "1"));
        assertNull(sdk.getTypeName("U100", "9"));
        assertNull(sdk.getTypeName("U200", "1"));
    }

    @Test
    void engineFileThatIsNoJsonObjectLoadsNoAlarms() {
        FileUtil.copy(new File(STUBS, "alarmType.json"), dir, true);
        // A top-level JSON array instead of an object leaves alarmObject null, and lookups then
        // give null instead of throwing.
        FileUtil.writeUtf8String("[\"100.1\"]", new File(dir, "engine_alarm_code.json"));
        String base = serve(dir);
        EngineAlarmSdk sdk = new EngineAlarmSdk(base + "/engine_alarm_code.json", base + "/alarmType.json");
        assertNull(sdk.alarmObject);
        assertNull(sdk.getName("U100", "100.1"));
    }

    @Test
    void cronReloadsRewrittenFiles() {
        FileUtil.copyContent(STUBS, dir, true);
        String base = serve(dir);
        try {
            // The six-field cron starts with seconds, so both SDKs re-fetch their files every
            // second.
            AlarmSdk alarmSdk = new AlarmSdk(base + "/alarm_code.xml", base + "/alarmType.json", "*/1 * * * * *");
            EngineAlarmSdk engineSdk = new EngineAlarmSdk(base + "/engine_alarm_code.json", base + "/alarmType.json", "*/1 * * * * *");
            assertEquals("制动系统", alarmSdk.getTypeName("A001"));

            File types = new File(dir, "alarmType.json");
            FileUtil.writeUtf8String(FileUtil.readUtf8String(types).replace("制动系统", "气制动系统"), types);
            File engine = new File(dir, "engine_alarm_code.json");
            FileUtil.writeUtf8String(FileUtil.readUtf8String(engine).replace("机油压力过低", "机油压力低"), engine);

            // The change is only seen after a scheduled reload, hence the polling.
            assertEquals("气制动系统", waitFor("气制动系统", () -> alarmSdk.getTypeName("A001")));
            assertEquals("机油压力低", waitFor("机油压力低", () -> engineSdk.getName("U100", "100.1")));
        } finally {
            // The cron scheduler is global, so it is stopped even when an assertion fails, or it
            // would keep running into later tests.
            CronUtil.stop();
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 seconds. It returns the last value
     * read either way, so a timeout shows the stale value in the assertion. For example, a reload
     * at 1.3 s ends the loop at about i = 13.
     */
    private static String waitFor(String expected, Supplier<String> value) {
        for (int i = 0; i < 100 && !expected.equals(value.get()); i++) {
            ThreadUtil.sleep(100);
        }
        return value.get();
    }
}
