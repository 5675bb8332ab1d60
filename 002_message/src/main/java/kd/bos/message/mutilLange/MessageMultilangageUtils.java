/*
 * Builds three-language text values for notifications, produces a SQL column expression that falls
 * back from a multilingual table to its master table, and shifts server dates into the current
 * user's time zone and date or time pattern. getPromptWordLocaleString looks up each locale
 * through getPromptWord and packs the results with getMultiLangValue. parseToUserZoneDate first
 * calls getUserZoneDate, then reformats through getUserDateFormat, which resolves the user from
 * the request context. All methods are static and keep no state between calls.
 */
package kd.bos.message.mutilLange;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.service.KDDateFormatUtils;

/**
 * @Description: 通知中心多语言处理工具类
 */
public class MessageMultilangageUtils {
    
    /**
     * 获取提示语多语言
     * @param srcTran  -- 源文本 必填
     * @param resId -- 源文本资源id 必填
     * @param projectNum -- 源文本项目编码 必填
     * @return
     */
    public static ILocaleString getPromptWordLocaleString(String srcTran,String resId,String projectNum){
        
        // Each locale is looked up on its own, so a failure in one locale puts srcTran into that
        // locale only and the result can mix translated and source text.
        String zhValue = getPromptWord(srcTran,resId,Locale.SIMPLIFIED_CHINESE.toString(),projectNum);
        String twValue = getPromptWord(srcTran,resId,Locale.TRADITIONAL_CHINESE.toString(),projectNum);
        String enValue = getPromptWord(srcTran,resId,Locale.US.toString(),projectNum);
        
        return getMultiLangValue(zhValue,twValue,enValue);
    }
    
    /**
     * 提示语言资源获取，获取失败时返回源文本
     * @param srcTran -- 源文本
     * @param resId -- 资源id
     * @param language -- 目标语言类型
     * @param projectNum -- 项目编码
     * @return java.lang.String
     */
    public static String getPromptWord(String srcTran, String resId, String language, String projectNum){
        // Any exception from the lookup, not only a missing entry, makes the method return srcTran
        // unchanged; a new cache object is built on every call.
        try{
            PromptWordCacheNew promptWordCacheNew = new PromptWordCacheNew();
            String promptWord = promptWordCacheNew.getPromptWord(srcTran, resId, language, projectNum);//获取国际化文本
            return promptWord;
        }catch (Exception e){
            return srcTran;
        }
    }
    
    /**
     * 根据语言生成多语言属性值
     * @param zhValue
     * @param twValue
     * @param enValue
     * @return
     */
    public static ILocaleString getMultiLangValue(String zhValue, String twValue, String enValue) {
        // Keys are the Locale.toString() forms "zh_CN", "zh_TW" and "en_US", so readers must use
        // those same keys.
        ILocaleString result = new LocaleString();
        result.put(Locale.SIMPLIFIED_CHINESE.toString(), zhValue);
        result.put(Locale.TRADITIONAL_CHINESE.toString(), twValue);
        result.put(Locale.US.toString(), enValue);
        return result;
    }
    
    /**
     * 獲取通用语言的sql
     * @param entityNumber
     * @param masterTableAlias --主语言表名
     * @param multiLangTableAlias --多语言表名
     * @param fieldName --字段名称
     * @param fieldNameAlias --字段别名
     * @param propertyName --属性名称
     * @return
     */
    public static String getGeneralLangSQL(String entityNumber,
        String masterTableAlias,
        String multiLangTableAlias,
        String fieldName,
        String fieldNameAlias,
        String propertyName) {
        StringBuilder sql = new StringBuilder();
        // Column references are plain concatenations, e.g. alias "a" and field "fname" give
        // "a.fname"; nothing is quoted or checked.
        String masterTableSQL = masterTableAlias + "." + fieldName;
        String multiLangTableSQL = multiLangTableAlias + "." + fieldName;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An unknown property name gives null here, and since null is never an instanceof match,
        // the else branch is taken.
        DynamicProperty property = entityType.getProperty(propertyName);
        // Only a multilingual text property that is stored in the database gets the fallback CASE;
        // any other property selects the multilingual column directly.
        if (property instanceof MuliLangTextProp && !property.isDbIgnore()) {
            // With multilingual alias "b", master alias "a", field "fname" and alias "name" the
            // result is "case when b.fname is null then a.fname when b.fname = ' ' then a.fname
            // when b.fname = '' then a.fname else b.fname end name".
            sql.append("case when ").append(multiLangTableSQL).append(" is null then ").append(masterTableSQL);
            sql.append(" when ").append(multiLangTableSQL).append(" = ' ' then ").append(masterTableSQL);
            sql.append(" when ").append(multiLangTableSQL).append(" = '' then ").append(masterTableSQL);
            sql.append(" else ").append(multiLangTableSQL).append(" end ").append(fieldNameAlias);
            return sql.toString();
        } else {
            // Same inputs give "b.fname name".
            return sql.append(multiLangTableSQL).append(" ").append(fieldNameAlias).toString();
        }
    }
    
    /**
     * 日期時間轉化到當前用戶的時區
     *
     * @param date
     *            当前服务器的date
     * @param onlyDate
     *            是否仅仅需要用戶的日期
     * @return
     */
    public static Date parseToUserZoneDate(Date date, boolean onlyDate) {
        if (null == date) {
            return null;
        }
        try {
            // The zone shift comes first; the format-then-parse round trip then drops any field
            // the user's pattern lacks, so with a date-only pattern the time of day comes back as
            // midnight.
            Date dateParse = getUserZoneDate(date);
            SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
            // Without a user format the original server date is returned, not the zone-shifted
            // value.
            if (null == simpleDateFormat) {
                return date;
            }
            String dateFormatString = simpleDateFormat.format(dateParse);
            return simpleDateFormat.parse(dateFormatString);
        } catch (ParseException e) {
            throw new KDBizException(BosErrorCode.filterSqlBuilder, new Object[] {String
                .format(ResManager.loadKDString("日期时间格式错误，转化失败！原因：%s", "MessageMultilangageUtils_1",
                    "bos-message-common", new Object[0]), e.getMessage())});
        }
    }
    
    /**
     * 获取用户的date. 这是一个和服务器时区无关的日期的表达
     *
     * @param date 服务器当前时间
     * @return
     */
    public static Date getUserZoneDate(Date date) {
        if (null == date) {
            return null;
        }
        try {
            // The instant is written as wall-clock text in the user's zone and read back as if it
            // were in the system zone, so the returned Date shows the user's local time when read
            // on the server; e.g. server at UTC+8, user at UTC+0, 12:00 server time becomes 04:00.
            DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
            // If either format is unavailable the input date is returned unchanged.
            if (null == userZoneDateFormat) {
                return date;
            }
            String dateString = userZoneDateFormat.format(date);
            DateFormat systemTimeZoneDateFormat = KDDateFormatUtils.getSystemTimeZoneDateFormat();
            if (null == systemTimeZoneDateFormat) {
                return date;
            }
            return systemTimeZoneDateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new KDBizException(BosErrorCode.filterSqlBuilder, new Object[] {String
                .format(ResManager.loadKDString("日期时间格式错误，转化失败！原因：%s", "MessageMultilangageUtils_1",
                    "bos-message-common", new Object[0]), e.getMessage())});
        }
    }
    
    /**
     * 获取当前用户的日期或者时间格式
     *
     * @return
     */
    private static SimpleDateFormat getUserDateFormat(boolean date) {
        // Format settings belong to the current request user; a true flag picks the Date format
        // type, false the Time type, and null means no usable format.
        FormatObject formatObject = FormatFactory.getFormat(MessageMultilangageUtils.getCurrentUser());
        if (null != formatObject) {
            IFormat format = FormatFactory.get(date ? FormatTypes.Date : FormatTypes.Time);
            if (null != format) {
                return (SimpleDateFormat)format.getFormat(formatObject);
            }
        }
        return null;
    }
    
    /**
     * 获取当前用户id
     * 
     * @return
     */
    public static Long getCurrentUser() {
        // Needs a request context; a user id that is not numeric makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(RequestContext.get().getUserId());
    }
    
    /**
     * 转换LocaleString格式
     * @param ormLocaleData
     * @return
     */
    public static LocaleString swithLocaleStringFromOrm(ILocaleString ormLocaleData) {
        // Every entry is copied with setItem into a new LocaleString; a null argument throws
        // NullPointerException at entrySet.
        LocaleString data = new LocaleString();
        Set<Map.Entry<String, String>> entrySet = ormLocaleData.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            data.setItem(entry.getKey(), entry.getValue());
        }
        return data;
    }
}
