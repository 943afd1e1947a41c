/*
 * Loads fault-code configuration from two HTTP endpoints and indexes each entry by its fault code
 * for lookup. One endpoint is a JSON table of category names; the other is an XML document that
 * XMLDecoder turns into a list of string maps. Every constructor runs init once. The
 * three-argument constructor also starts the shared Hutool cron scheduler if needed and reruns
 * init on the given expression, which replaces both maps with newly built ones. The getters read
 * only alarmMap.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.beans.XMLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AlarmSdk {
    private Log log = LogFactory.get();

    /**
     * Maps a fault code to a fixed set of fields copied from one XML entry; init assigns a newly
     * built map instead of editing this one.
     */
    public Map<String, Map<String,String>> alarmMap = new HashMap<>();
    private String alarmCodeXmlUrl = "http://192.168.11.8/alarm_code.xml";

    /**
     * Parsed from the JSON endpoint as an outer key mapping to a table of category code to
     * category name; init reads only the "default" table.
     */
    public Map<String, Map<String,String>> typeMap = new HashMap<>();
    private String alarmCodeTypeUrl = "http://192.168.11.8/alarmType.json";

    // the only elements, with their attributes but version and code, that XMLDecoder may meet: a list of maps of strings
    private static final Set<String> XML_ELEMENTS = CollUtil.newHashSet("java", "java class=java.beans.XMLDecoder",
            "object class=java.util.ArrayList", "object class=java.util.HashMap", "void method=add", "void method=put",
            "string", "char", "null");

    public AlarmSdk(){
        log.info("初始化内部报警工具");
        init();
    }

    public AlarmSdk(String alarmCodeXmlUrl,String alarmCodeTypeUrl){
        this.alarmCodeXmlUrl = alarmCodeXmlUrl;
        this.alarmCodeTypeUrl = alarmCodeTypeUrl;

        log.info("初始化内部报警工具 {} {}",alarmCodeXmlUrl,alarmCodeTypeUrl);
        init();
    }

    public AlarmSdk(String alarmCodeXmlUrl,String alarmCodeTypeUrl,String cron){
        this.alarmCodeXmlUrl = alarmCodeXmlUrl;
        this.alarmCodeTypeUrl = alarmCodeTypeUrl;
        log.info("初始化内部报警工具 {} {}",alarmCodeXmlUrl,alarmCodeTypeUrl);
        init();

        // The scheduler is process-wide, so it is started only when not already running, letting
        // several instances share it. Second matching is enabled so cron expressions are read with
        // a seconds field.
        if(!CronUtil.getScheduler().isStarted()){
            CronUtil.setMatchSecond(true);
            CronUtil.start();
        }

        // periodically reload the configuration
        CronUtil.schedule(cron, (Runnable) () ->{
            log.info("更新配置信息");
            init();
        });
    }

    public Map<String, Map<String, String>> getAlarmMap() {
        return alarmMap;
    }

    /**
     * Before decoding, each element is reduced to its tag name plus every attribute except version
     * and code, joined as name=value. For example, a void element with method="put" becomes "void
     * method=put". Any resulting string not in XML_ELEMENTS throws UtilException before XMLDecoder
     * runs. The string is read twice, once as DOM for this check and once by the decoder.
     */
    public static <T> T readObjectFromXml(String xmlStr) {
        NodeList elements = XmlUtil.readXML(StrUtil.getReader(xmlStr)).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            String element = elements.item(i).getNodeName();
            NamedNodeMap attributes = elements.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                if (!StrUtil.equalsAny(attributes.item(j).getNodeName(), "version", "code")) {
                    element += " " + attributes.item(j).getNodeName() + "=" + attributes.item(j).getNodeValue();
                }
            }
            if (!XML_ELEMENTS.contains(element)) {
                throw new UtilException("XML中有不允许的元素 {}", element);
            }
        }
        return readObjectFromXml(new InputSource(StrUtil.getReader(xmlStr)));
    }
    /**
     * Returns the first object in the stream with an unchecked cast to T, so a wrong T surfaces as
     * ClassCastException at the caller; the decoder is closed in finally even when readObject
     * throws.
     */
    public static <T> T readObjectFromXml(InputSource source) {
        XMLDecoder xmldec = null;
        try {
            xmldec = new XMLDecoder(source);
            return (T) xmldec.readObject();
        } finally {
            IoUtil.close(xmldec);
        }
    }

    private void init(){
        // Loaded first because each XML entry's category name is looked up in this table's
        // "default" entry below.
        typeMap = JSONUtil.toBean(HttpUtil.get(alarmCodeTypeUrl),new TypeReference<Map<String,Map<String,String>>>(){},false);
        Map<String, Map<String,String>> tempMap = new HashMap<>();
        // Expected to decode to a list of maps; any key missing from an entry is simply stored as
        // null in the copy.
        List<Map<String,String>> alarmConfig = readObjectFromXml(HttpUtil.get(alarmCodeXmlUrl));
        alarmConfig.forEach(map -> {
            Map<String,String> config = new HashMap<>();
            String code = map.get("故障编码");
            config.put("故障编码", code);
            config.put("故障名称", map.get("故障名称"));
            config.put("车系编码", map.get("车系编码"));
            config.put("车辆类型编码", map.get("车辆类型编码"));
            config.put("故障编号", map.get("故障编号"));
            config.put("故障等级", map.get("故障等级"));
            config.put("厂商编码", map.get("厂商编码"));
            // The category code is stored under a different key than the source field, and its
            // name is resolved through typeMap's "default" table.
            config.put("故障类别编码", map.get("故障类别"));
            config.put("故障类别名称", typeMap.get("default").get(map.get("故障类别")));
            config.put("对应网关", map.get("对应网关"));
            // Entries with the same code overwrite earlier ones, so the last in the list wins; an
            // entry with no code is stored under a null key.
            tempMap.put(code,config);
        });
        // Assigned only after the whole list is processed, so an exception while parsing leaves
        // the previous alarmMap in place, though typeMap has already been replaced.
        alarmMap = tempMap;
        log.info("配置信息加载完毕");

    }

    public String getName(String code) {
        Map<String,String> config = alarmMap.get(code);
        // A code that is absent or maps to an empty config yields null; the next three getters use
        // the same check.
        if(MapUtil.isNotEmpty(config)){
            return config.get("故障名称");
        }
        return null;
    }

    public String getType(String code) {
        Map<String,String> config = alarmMap.get(code);
        if(MapUtil.isNotEmpty(config)){
            return config.get("故障类别编码");
        }
        return null;
    }

    public String getTypeName(String code) {
        Map<String,String> config = alarmMap.get(code);
        if(MapUtil.isNotEmpty(config)){
            return config.get("故障类别名称");
        }
        return null;
    }

    public String getLevel(String code) {
        Map<String,String> config = alarmMap.get(code);
        if(MapUtil.isNotEmpty(config)){
            return config.get("故障等级");
        }
        return null;
    }

    /**
     * Unlike the other getters, this returns the stored map itself, or null for an unknown code.
     */
    public Map<String,String> getConfig(String code) {
        return alarmMap.get(code);
    }

}
