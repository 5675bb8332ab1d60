/*
 * Builds and combines multilingual text. getGeneralLangSQL emits a SQL select fragment that falls
 * back from the multilingual table column to the master table column. getUserDefaultLang picks a
 * user's language and limits it to zh_CN, zh_TW or en_US. The remaining methods merge, format,
 * copy or cut ILocaleString values per language. Both jointILocaleString overloads and
 * getFormatMergeValue loop over WfUtils.getSupportLangs(), so their results hold only those
 * languages. replaceILocaleString and subString instead walk the entries already present in their
 * input.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class WfMultiLangUtils {

	private WfMultiLangUtils() {

	}
	
	/**
	 * For example, aliases "a" and "b", field "fname" and alias "name" on a stored multilingual
	 * property give "case when b.fname is null then a.fname when b.fname = ' ' THEN a.fname else
	 * b.fname end name". Any other property, including one not found, gives "b.fname name".
	 */
	public static String getGeneralLangSQL(String entityNumber, String masterTableAlias, String multiLangTableAlias, String fieldName, String fieldNameAlias, String propertyName){
		StringBuilder sql = new StringBuilder();
		String masterTableSQL = masterTableAlias + "." + fieldName;
		String multiLangTableSQL = multiLangTableAlias + "." + fieldName;
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty property=entityType.getProperty(propertyName);

        // The fallback applies only to multilingual properties that are stored, so rows lacking a
        // translation show the master table value.
        if(property instanceof MuliLangTextProp && !property.isDbIgnore()){
	        sql.append("case when ").append(multiLangTableSQL).append(" is null then ").append(masterTableSQL)
	        .append(" when ").append(multiLangTableSQL).append(" = ' ' THEN ").append(masterTableSQL)
	        .append(" else ").append(multiLangTableSQL).append(" end ").append(fieldNameAlias);
        } else {
        	sql.append(multiLangTableSQL).append(" ").append(fieldNameAlias);
        }

		return sql.toString();
	}
	
	public static String getUserDefaultLang(Long userId) {
        String lang = "";
        try {
            EnabledLang enabledLang = InteServiceHelper.getUserLang(userId);
            lang = enabledLang.getNumber();
            // An empty language number is replaced by the platform default before the check below.
            if (WfUtils.isEmpty(lang)) {
                lang = Lang.defaultLang().toString();
            }
            // Any language outside the three is mapped to en_US; for example, a user set to ja_JP
            // gets en_US.
            if (!lang.equals(Lang.zh_CN.toString()) && !lang.equals(Lang.zh_TW.toString()) && !lang.equals(Lang.en_US.toString())) {
                lang = Lang.en_US.toString();
            }
        } catch (Exception e) {
            // Any failure, including a null from getUserLang, yields the default language without
            // the three-language filter above.
            lang = Lang.defaultLang().toString();
        }
        return lang;
    }
	
	/**
	 * merge two ILocaleString objects.
	 * @Description 
	 * @param str1
	 * @param str2
	 * @param delimiter
	 * @return
	 */
	public static ILocaleString jointILocaleString(ILocaleString str1, ILocaleString str2, String delimiter) {
		// If both values are empty, str2 is returned as it is.
		if (WfUtils.isEmpty(str1)) {
			return str2;
		}
		
		if (WfUtils.isEmpty(str2)) {
			return str1;
		}
		
		ILocaleString newStr = new LocaleString();
		String arg1;
		String arg2;
		for (Lang lang : WfUtils.getSupportLangs()) {
		    String lan = lang.toString();
		    // A language missing from a value falls back to that whole value's toString(). For
		    // example, str1 {zh_CN:"A"} and str2 {zh_CN:"B"} with delimiter "-" give "A-B" for
		    // zh_CN.
		    arg1 = WfUtils.isEmpty(str1.get(lan)) ? str1.toString() : str1.get(lan);
		    arg2 = WfUtils.isEmpty(str2.get(lan)) ? str2.toString() : str2.get(lan);
		    newStr.setItem(lan, String.format("%s%s%s",arg1,delimiter,arg2));
		}
		return newStr;
	}
	
	/**
	 * Multiple ILocaleString merge formatting, joined by commas
	 * @Description 
	 * @param formatLocalStringList
	 * @return
	 */
	public static ILocaleString getFormatMergeValue(List<ILocaleString> formatLocalStringList){
		ILocaleString formatLocalString = new LocaleString();
		for(Lang lang : WfUtils.getSupportLangs()) {
	        StringBuilder   userNameFormatLang =new StringBuilder();
	        for(ILocaleString format : formatLocalStringList) {
	            // fall back to the default item when the value of this language is empty
	            if(WfUtils.isNotEmpty(format.get(lang.toString()))){
	                userNameFormatLang.append(format.get(lang.toString())).append(',');
	            }else{
	                // A blank default item contributes nothing, so no empty slot appears between
	                // the commas.
	                String   defaultString= StringUtils.isNotBlank(format.getDefaultItem())? format.getDefaultItem()+","   :   "";
	                userNameFormatLang.append(defaultString);
	            }
	        }
	
	        String   userNameFormatLangStr= userNameFormatLang.toString();
	        // Every non-empty part ends with a comma, so the last character is dropped; for
	        // example, parts "A" and "B" give "A,B".
	        if(WfUtils.isNotEmpty(userNameFormatLangStr)){
	            userNameFormatLangStr=userNameFormatLang.substring(0,userNameFormatLang.length()-1);
	        }
	
	        formatLocalString.setItem(lang.toString(),userNameFormatLangStr);
	     }
	     return formatLocalString;
	}
	
	/**
	 * compositeString format
	 * @Description 
	 * @param str1
	 * @param str2
	 * @return str
	 */
	public static ILocaleString replaceILocaleString(ILocaleString str1, ILocaleString...str2) {
		ILocaleString newStr = new LocaleString();
		// Empty str1 yields an empty LocaleString, not null.
		if (WfUtils.isEmpty(str1)) {
			return newStr;
		}
		if (str2 == null || str2.length == 0) {
			return str1;
		}
		for (Map.Entry<String, String> entry : str1.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Blank template entries are left out of the result rather than copied.
            if(StringUtils.isNotBlank(value)){
            	List<Object> itemValues = new ArrayList<>(str1.size());
                for (int i = 0; i < str2.length; i++) {
                    // A missing or blank argument fills its slot with "". For example, the
                    // template "%s approved %s" with arguments "Ann" and nothing gives "Ann
                    // approved ".
                    if (WfUtils.isNotEmpty(str2[i]) && StringUtils.isNotBlank(str2[i].getItem(key))) {
                        itemValues.add(str2[i].getItem(key));
                    } else {
                        itemValues.add("");
                    }
                }
                // Convert to the actual formatized value
                newStr.setItem(key, String.format(value, itemValues.toArray()));
            }
        }
        return newStr;
	}
	
	/**
	 * Copies every entry into a new LocaleString; null or empty input gives an empty one.
	 */
	public static LocaleString changeILocaleStringToLocaleString(ILocaleString obj){
		LocaleString ls = new LocaleString();
		if(WfUtils.isNotEmpty(obj)){
			for(Map.Entry<String, String> entry : obj.entrySet()){
				ls.put(entry.getKey(), entry.getValue());
			}
		}
		return ls;
	}
	
	/**
	 * merge two ILocaleString objects.
	 * @Description 
	 * @param str1
	 * @param str2
	 * @param delimiter
	 * @param startSign
	 * @param endSign
	 * @return
	 */
	public static ILocaleString jointILocaleString(ILocaleString str1, ILocaleString str2, String delimiter, String startSign, String endSign) {
		if (WfUtils.isEmpty(str1)) {
			return str2;
		}
		
		if (WfUtils.isEmpty(str2)) {
			return str1;
		}
		
		// Empty signs become "" so that String.format does not print "null" around the result.
		if(WfUtils.isEmpty(startSign)) {
			startSign = "";
		}
		
		if(WfUtils.isEmpty(endSign)) {
			endSign = "";
		}
		
		ILocaleString newStr = new LocaleString();
		String arg1;
		String arg2;
		for (Lang lang : WfUtils.getSupportLangs()) {
		    String lan = lang.toString();
		    arg1 = WfUtils.isEmpty(str1.get(lan)) ? str1.toString() : str1.get(lan);
		    arg2 = WfUtils.isEmpty(str2.get(lan)) ? str2.toString() : str2.get(lan);
		    // For example, startSign "(", endSign ")" and delimiter "/" turn "A" and "B" into
		    // "(A/B)".
		    newStr.setItem(lan, String.format("%s%s%s%s%s",startSign,arg1,delimiter,arg2,endSign));
		}
		return newStr;
	}
	
	/**
	 * Changes the given object in place and returns it, replacing each value with
	 * StringUtils.substring(value, start, end). Null input returns null.
	 */
	public static ILocaleString subString(ILocaleString str, int start, int end) {
		if(str != null) {
			str.forEach((lang, value) ->{
				String s = str.put(lang, StringUtils.substring(value, start, end));
			});
		}
		return str;
	}
}
