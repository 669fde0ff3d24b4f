/*
 * Holds translated text per LanguageType in static maps and answers lookups by dotted key. Loading
 * a JSON resource flattens its nested objects into a key-to-text map for that language and also
 * keeps the raw object. setCurrentLanguage also selects which language lookups read first. Lookups
 * try the current language (zh_CN while none is set), then en, then a fallback. After class setup,
 * every read and write of the maps and the current type holds the class lock.
 */
package com.evvemex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSetting {
    private static HashMap<LanguageType,JSONObject> _languages=new HashMap<>();
    private static HashMap<LanguageType,HashMap<String,String>> _quickSearchResource=new HashMap<>();
    private static LanguageType _currentLanguageType=null;

    static {
        // Every type gets an empty entry up front, so the containsKey checks in the lookups always
        // pass and an unloaded language simply finds no keys.
        for (LanguageType type:LanguageType.values()) {
            _languages.put(type,new JSONObject());
            _quickSearchResource.put(type,new HashMap<>());
        }
    }

    /**
     * 加载语言文件并设置为默认文本
     * @param strLanguageType 语言类型如：en 或 en-US
     * @param content 语言文本
     * @param isForce 设置强制写入新数据
     * @return null：成功 否则为异常消息
     */
    public static String setCurrentLanguage(String strLanguageType,JSONObject content,boolean isForce){
        if(StringHelper.isEmpty(strLanguageType)){
            return "language is null";
        }
        if(content==null){
            return "resource is null";
        }
        try{
            // Only hyphens are rewritten, so "zh-CN" becomes zh_CN. A name with no matching
            // constant, such as "en-US", makes valueOf throw, and its message is returned.
            LanguageType languageType=LanguageType.valueOf(strLanguageType.replaceAll("-","_"));
            synchronized(LanguageSetting.class) {
                // Without force, content is stored only when no language is current yet or the
                // type differs; loading the current type again keeps its old text.
                if (!isForce) {
                    if (_currentLanguageType == null) {
                        isForce = true;
                    } else if (_currentLanguageType != null) {
                        if (_currentLanguageType != languageType) {
                            isForce = true;
                        }
                    }
                }
                //判断是否初始化
                if (isForce) {
                    // flatten runs before either put, so a JSONException leaves both maps and the
                    // current type as they were.
                    _quickSearchResource.put(languageType, flatten("", content));
                    _languages.put(languageType, content);
                    _currentLanguageType = languageType;
                }
            }
        }catch(IllegalArgumentException e){
            return e.getMessage();
        }catch (JSONException e){
            return e.getMessage();
        }
        return null;
    }

    /**
     * 将文本添加至语言包
     * @param strLanguageType 语言类型如：en 或 en-US
     * @param content 语言文本
     * @return null：成功 否则为异常消息
     */
    public static String addLanguage(String strLanguageType, JSONObject content){
        if(StringHelper.isEmpty(strLanguageType)){
            return "language is null";
        }
        if(content==null){
            return "resource is null";
        }
        try{
            LanguageType languageType=LanguageType.valueOf(strLanguageType.replaceAll("-","_"));
            synchronized(LanguageSetting.class){
                // Replaces the whole flattened map for that type instead of merging, and leaves
                // the current language unchanged.
                _quickSearchResource.put(languageType,flatten("", content));
                _languages.put(languageType,content);
            }
        }catch(IllegalArgumentException e){
            return e.getMessage();
        }catch(JSONException e){
            return e.getMessage();
        }
        return null;
    }

    /**
     * Builds dotted keys depth first, so {"menu":{"file":"Open"}} yields "menu.file" mapped to
     * "Open". A JSONException from any leaf stops the whole load.
     */
    private static HashMap<String,String> flatten(String partName, JSONObject obj) throws JSONException {
        HashMap<String,String> r=new HashMap<>();
        if(obj!=null){
            Iterator<String> keys=obj.keys();
            while(keys.hasNext()){
                String key=keys.next();
                Object sub=obj.get(key);
                if(sub!=null){
                    // Top-level keys take no prefix, so no key begins with a dot.
                    String fullKey=StringHelper.isEmpty(partName)?key:
                            partName+"."+key;
                    if(sub instanceof JSONObject){
                        HashMap<String,String> subObj=flatten(fullKey,(JSONObject)sub);
                        for (Map.Entry<String,String> item:subObj.entrySet()) {
                            r.put(item.getKey(),item.getValue());
                        }
                    }else{
                        r.put(fullKey,obj.getString(key));
                    }
                }
            }
        }
        return r;
    }

    /**
     * 获取默认语言文本
     * @param defaultResource 缺省值
     * @param keys 文本名称,可多个名字并个,以.进行连接后在当前语言中搜索,
     *             若当前语言包未搜索到文本,则在以英语的语言包中搜索,
     *             若在英语包搜索不到或文本为空,则返回缺省值
     * @return 返回语言文本
     */
    public static String getDefaultResource(String defaultResource,String... keys){
        String r=null;
        if(keys.length>0) {
            // Example: keys ("menu", "file") become "menu.file", the same form that flatten
            // produces.
            String strKey = UtilHelper.join(".", keys);
            try {
                synchronized(LanguageSetting.class){
                    //若未初始化,则缺省语言为中文
                    // zh_CN is read, not made current, so a later setCurrentLanguage still loads.
                    LanguageType type=_currentLanguageType==null?LanguageType.zh_CN:_currentLanguageType;
                    // The current language wins whenever it has the key, even with empty text. In
                    // that case en is not tried, and the empty text falls through to
                    // defaultResource.
                    if(_quickSearchResource.containsKey(type) &&
                            _quickSearchResource.get(type).containsKey(strKey)){
                        r=_quickSearchResource.get(type).get(strKey);
                    }else if(_quickSearchResource.containsKey(LanguageType.en) &&
                            _quickSearchResource.get(LanguageType.en).containsKey(strKey)){
                        r=_quickSearchResource.get(LanguageType.en).get(strKey);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No keys, a key found in neither language, or empty text all give defaultResource.
        return r!=null&&!r.isEmpty()?r:defaultResource;
    }

    /**
     * 获取默认语言文本
     * @param keys 文本名称,可多个名字并个,以.进行连接后在当前语言中搜索,若当前语言包未搜索到文本,则在以英语的语言包中搜索,
     *             若在英语包搜索不到,则返回空字符串
     * @return 返回语言文本
     */
    public static String getResource(String... keys){
        if(keys.length>0) {
            String strKey = UtilHelper.join(".", keys);
            synchronized(LanguageSetting.class){
                //若未初始化,则缺省语言为中文
                // zh_CN is read, not made current, so a later setCurrentLanguage still loads.
                LanguageType type=_currentLanguageType==null?LanguageType.zh_CN:_currentLanguageType;
                // Unlike getDefaultResource, text that is found but empty is returned as it is.
                if(_quickSearchResource.containsKey(type) &&
                        _quickSearchResource.get(type).containsKey(strKey)){
                    return _quickSearchResource.get(type).get(strKey);
                }else if(_quickSearchResource.containsKey(LanguageType.en) &&
                        _quickSearchResource.get(LanguageType.en).containsKey(strKey)){
                    return _quickSearchResource.get(LanguageType.en).get(strKey);
                }
            }
        }
        // Also reached when no keys are passed at all.
        return "";
    }
}
