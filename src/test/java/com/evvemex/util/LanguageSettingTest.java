/*
 * Walks LanguageSetting's static state through one ordered sequence: setting the current language,
 * adding English as a fallback, forced and unforced reloads, and the error messages. The state is
 * static, so every step depends on the ones before it and the steps cannot be reordered.
 * setCurrentLanguage and addLanguage return null on success and a message on failure.
 */
package com.evvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class LanguageSettingTest {

    @Test
    public void currentLanguageWithEnglishThenDefaultFallback() throws Exception {
        // a lookup before any language is set leaves the first setCurrentLanguage to load it
        assertEquals("d", LanguageSetting.getDefaultResource("d", "lt", "ok"));
        assertNull(LanguageSetting.setCurrentLanguage("zh-CN",
                new JSONObject("{\"lt\":{\"ok\":\"确定\",\"empty\":\"\",\"n\":3}}"), false));
        assertNull(LanguageSetting.addLanguage("en",
                new JSONObject("{\"lt\":{\"ok\":\"OK\",\"only\":\"English\",\"empty\":\"E\"}}")));
        assertEquals("确定", LanguageSetting.getResource("lt", "ok"));
        // A dotted key reaches the nested entry, and the number 3 comes back as text.
        assertEquals("3", LanguageSetting.getDefaultResource("d", "lt.n"));
        // A key missing from the current language is looked up in English.
        assertEquals("English", LanguageSetting.getDefaultResource("d", "lt", "only"));
        assertEquals("d", LanguageSetting.getDefaultResource("d", "lt", "none"));
        // getResource answers "" wherever getDefaultResource would answer the default.
        assertEquals("", LanguageSetting.getResource("lt", "none"));
        // an empty text of the current language gives the default, not English
        assertEquals("d", LanguageSetting.getDefaultResource("d", "lt", "empty"));
        assertEquals("", LanguageSetting.getResource("lt", "empty"));

        // the same language again loads only when forced
        JSONObject other = new JSONObject("{\"lt\":{\"ok\":\"好\"}}");
        // "zh_CN" counts as the current "zh-CN", so without force the new resource is not loaded.
        assertNull(LanguageSetting.setCurrentLanguage("zh_CN", other, false));
        assertEquals("确定", LanguageSetting.getResource("lt", "ok"));
        assertNull(LanguageSetting.setCurrentLanguage("zh_CN", other, true));
        assertEquals("好", LanguageSetting.getResource("lt", "ok"));
        // another language loads and becomes current without force
        assertNull(LanguageSetting.setCurrentLanguage("fr", new JSONObject("{\"lt\":{\"ok\":\"D'accord\"}}"), false));
        assertEquals("D'accord", LanguageSetting.getResource("lt", "ok"));
        // English stays the fallback after the switch to another language.
        assertEquals("English", LanguageSetting.getResource("lt", "only"));

        String unknown = LanguageSetting.setCurrentLanguage("xx-YY", other, true);
        // The message names the language in its underscore form, "xx_YY".
        assertTrue(unknown, unknown.contains("xx_YY"));
        assertTrue(LanguageSetting.addLanguage("xx", other) != null);
        // Failed calls leave the current language unchanged.
        assertEquals("D'accord", LanguageSetting.getResource("lt", "ok"));
        assertEquals("language is null", LanguageSetting.setCurrentLanguage("", other, true));
        assertEquals("resource is null", LanguageSetting.addLanguage("en", null));
    }
}
