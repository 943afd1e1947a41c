/*
 * Holds engine alarm definitions fetched as a JSON object nested by userCode and then spnFmi,
 * along with a category-name table. Lookups run by those keys. Every constructor runs init once.
 * The three-argument form also starts the shared cron scheduler if it is not running and reruns
 * init on the given schedule. Field getters catch any exception from a missing level, log it and
 * return null.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

public class EngineAlarmSdk {
    /**
     * Stays null until a JSON object has been loaded; lookups before then throw inside their try
     * and return null.
     */
    public JSONObject alarmObject = null;
    private Log log = LogFactory.get();
    private String engineAlarmCodeUrl = "http://192.168.11.8/engine_alarm_code.json";

    public Map<String, Map<String,String>> typeMap = new HashMap<>();
    private String alarmCodeTypeUrl = "http://192.168.11.8/alarmType.json";


    public EngineAlarmSdk(){
        log.info("初始化发动机报警工具");
        init();
    }

    public EngineAlarmSdk(String engineAlarmCodeUrl,String alarmCodeTypeUrl){
        this.engineAlarmCodeUrl = engineAlarmCodeUrl;
        this.alarmCodeTypeUrl = alarmCodeTypeUrl;

        log.info("初始化发动机报警工具 {} {}",engineAlarmCodeUrl,alarmCodeTypeUrl);
        init();
    }

    public EngineAlarmSdk(String engineAlarmCodeUrl,String alarmCodeTypeUrl,String cron){
        this.engineAlarmCodeUrl = engineAlarmCodeUrl;
        this.alarmCodeTypeUrl = alarmCodeTypeUrl;
        log.info("初始化发动机报警工具 {} {}",engineAlarmCodeUrl,alarmCodeTypeUrl);
        init();

        // Shared process-wide scheduler; second matching lets the cron expression include a
        // seconds field.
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

    private void init(){
        typeMap = JSONUtil.toBean(HttpUtil.get(alarmCodeTypeUrl),new TypeReference<Map<String,Map<String,String>>>(){},false);

        String json = HttpUtil.get(engineAlarmCodeUrl);
        // If the response is not a JSON object, alarmObject keeps its previous value (null on
        // first load) and only an error is logged; typeMap has already been refreshed by then.
        if(JSONUtil.isTypeJSONObject(json)) {
            alarmObject = JSONUtil.parseObj(json);
            log.info("配置信息加载完毕");
        }else{
            log.error(StrUtil.format("{} 文件不是正确的json格式",engineAlarmCodeUrl));
        }


    }

    public String getName(String userCode,String spnFmi) {
        try{
            // An unknown userCode, an unknown spnFmi or a still-null alarmObject throws inside the
            // chain and becomes a logged null; an entry present without "name" returns null
            // without logging.
            return alarmObject.getJSONObject(userCode).getJSONObject(spnFmi).getStr("name");
        }catch (Exception e){
            log.error(StrUtil.format("{}.{} 在配置文件中找不到name", userCode, spnFmi));
            return null;
        }
    }
    public String getLevel(String userCode,String spnFmi) {
        try{
            return alarmObject.getJSONObject(userCode).getJSONObject(spnFmi).getStr("level");
        }catch (Exception e){
            log.error(StrUtil.format("{}.{} 在配置文件中找不到level", userCode, spnFmi));
            return null;
        }
    }
    public String getType(String userCode,String spnFmi) {
        try{
            return alarmObject.getJSONObject(userCode).getJSONObject(spnFmi).getStr("type");
        }catch (Exception e){
            log.error(StrUtil.format("{}.{} 在配置文件中找不到type", userCode, spnFmi));
            return null;
        }
    }

    /**
     * Reads only the "default" table of typeMap, and reports blank names as null, just like absent
     * ones.
     */
    public String getTypeName(String code){
        String name = typeMap.get("default").get(code);
        if(StrUtil.isNotBlank(name)){
            return name;
        }else{
            return null;
        }
    }

    /**
     * Looks in the table for this userCode instead. An absent or empty table, or a blank name,
     * gives null, with no fallback to "default".
     */
    public String getTypeName(String userCode,String code){
        Map<String,String>  m = typeMap.get(userCode);
        if(MapUtil.isNotEmpty(m)){
            String name = m.get(code);
            if(StrUtil.isNotBlank(name)){
                return name;
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Same lookup chain and error handling as getName, applied to the note field.
     */
    public String getNote(String userCode,String spnFmi) {
        try{
            return alarmObject.getJSONObject(userCode).getJSONObject(spnFmi).getStr("note");
        }catch (Exception e){
            log.error(StrUtil.format("{}.{} 在配置文件中找不到note", userCode, spnFmi));
            return null;
        }
    }
}
