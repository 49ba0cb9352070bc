/*
 * Builds the locale-dependent image URLs for the app's setup guides, all under the host that
 * host() returns. Both public methods read the default locale's language on each call and match it
 * only against English, Chinese and Japanese. Region variants of a language therefore share one
 * image set.
 */
package com.zalderix.multylamp.core;

import com.zalderix.multylamp.config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuideImages {
    /** The pictures' host; runs and tests point AppConfig.hostAddress at this machine. */
    private static String host() {
        // An empty hostAddress falls back to the fixed default host. The field is read on every
        // call, so a change applies to the next URL built.
        return AppConfig.hostAddress.isEmpty() ? "https://www.lampvendor.example" : AppConfig.hostAddress;
    }


    public static String getSmartConfigGuideUrl(){
        String part = "";
        // Only the language code is compared, so the locale's country part plays no role.
        String language = Locale.getDefault().getLanguage();
        if(language.equals(Locale.ENGLISH.getLanguage())){
            part = "5.png";
        }
        else if(language.equals(Locale.CHINESE.getLanguage())) {
            //中文
            part = "6.png";
        }
        else if(language.equals(Locale.JAPANESE.getLanguage())){
            part = "7.png";
        }

        // For any other language part stays empty, and the URL ends at the smartconfig directory
        // itself.
        return host() + "/images/guide/smartconfig/"+part;
    }

    public static List<String> getGuidePageUrls(){
        // Each branch adds five pages in display order, index 0 to 4; the English pages are PNG,
        // and the Chinese and Japanese pages are JPG.
        List<String> urls = new ArrayList<>();

        String language = Locale.getDefault().getLanguage();
        if(language.equals(Locale.ENGLISH.getLanguage())){
            //英文
            urls.add(host() + "/images/guide/guidepage/"+"index_0.png");
            urls.add(host() + "/images/guide/guidepage/"+"index_1.png");
            urls.add(host() + "/images/guide/guidepage/"+"index_2.png");
            urls.add(host() + "/images/guide/guidepage/"+"index_3.png");
            urls.add(host() + "/images/guide/guidepage/"+"index_4.png");
        }
        else if(language.equals(Locale.CHINESE.getLanguage())){
            //中文
            urls.add(host() + "/images/guide/guidepage/"+"index_zh_0.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_zh_1.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_zh_2.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_zh_3.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_zh_4.jpg");
        }
        else if(language.equals(Locale.JAPANESE.getLanguage())){
            //日文
            urls.add(host() + "/images/guide/guidepage/"+"index_ja_0.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_ja_1.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_ja_2.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_ja_3.jpg");
            urls.add(host() + "/images/guide/guidepage/"+"index_ja_4.jpg");
        }
        // Any other language returns an empty list, not null.
        return urls;
    }
}
