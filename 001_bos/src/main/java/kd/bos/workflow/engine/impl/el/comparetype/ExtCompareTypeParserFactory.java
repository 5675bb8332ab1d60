/*
 * Evaluates extended comparison operators in workflow conditions by mapping each compare-type id
 * to a parser class and calling that parser through reflection. A single shared factory is used:
 * registExtCompareTypeParser records the class for an id from a DTO, and parserExtCompareType must
 * come later for that id, or it throws. On first use the class is instantiated through its no-arg
 * constructor and called, and the instance is cached for later calls. Null operands skip the
 * parser entirely and are decided by getNullResult.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.MethodUtils;

public class ExtCompareTypeParserFactory {
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Compare-type id to parser class; because registration uses computeIfAbsent, the first class
     * registered for an id is the one kept.
     */
    protected Map<String, Class<? extends CompareTypeParser>> extOperationParsers = new HashMap<>();

    /**
     * Parser instances, filled in only after a parser call has returned without throwing.
     */
    protected Map<String, CompareTypeParser> extOperationParserInstances = new HashMap<>();

    private static ExtCompareTypeParserFactory instance;

    private ExtCompareTypeParserFactory() {

    }

    /**
     * Returns the existing instance if set; otherwise creates it under the class lock, checking
     * again inside so a caller that waited on the lock does not replace an instance made
     * meanwhile.
     */
    public static ExtCompareTypeParserFactory newInstance() {
        if (null != instance) {
            return instance;
        }

        synchronized (ExtCompareTypeParserFactory.class) {
            if (null == instance) {
                instance = new ExtCompareTypeParserFactory();
            }
        }
        return instance;
    }

    public boolean parserExtCompareType(String compareType, Object left, Object right, TypeConverter converter) {
        logger.info("开始解析：compareType：" + compareType + "，left：" + left + "，right：" + right);
        boolean result = false;
        try {
            // With either operand null, the answer depends only on the id: "NOTC" gives true and
            // every other id gives false.
            if (null == left || null == right) {
                return this.getNullResult(compareType);
            }
            CompareTypeParser parser = extOperationParserInstances.get(compareType);
            if (null == parser) {
                Class<? extends CompareTypeParser> clazz = extOperationParsers.get(compareType);
                if (clazz != null) {
                    // The registered class is reloaded by name through ReflectUtil and must
                    // declare a no-arg constructor.
                    Class<? extends CompareTypeParser> loadedClass = (Class<? extends CompareTypeParser>) ReflectUtil.loadClass(clazz.getName());
                    Constructor<? extends CompareTypeParser> constructor = loadedClass.getDeclaredConstructor();
                    parser = constructor.newInstance();
                }
            }

            if (null == parser) {
                throw new KDException(WFErrorCode.conditionParseError(), String.format(ResManager.loadKDString(
                        "条件解析异常，找不到比较符为：%s的解析解析类", "ExtCompareTypeParserFactory_1", "bos-wf-engine",
                        new Object[] {}), compareType));
            }

            // MethodUtils finds a public method named "parser" that accepts (left, right,
            // converter), so the call is resolved at runtime and its result comes back as an
            // Object.
            Object parseResult = MethodUtils.invokeMethod(parser, "parser", new Object[] {left, right, converter});
            // 将解析类转换成实例，后续使用
            this.extOperationParserInstances.put(compareType, parser);
            logger.info("解析结束：compareType：" + compareType + "，left：" + left + "，right：" + right + "，结果：" + parseResult);
            // A null result stays false; a non-Boolean result fails the cast and ends in the catch
            // below.
            if (null != parseResult) {
                result = (boolean)parseResult;
            }
            return result;
        } catch (Exception e) {
            logger.info("parserExtCompareType异常：" + e.getMessage());
            throw new KDException(WFErrorCode.conditionParseError(), String.format(
                    ResManager.loadKDString("条件解析异常，比较符为：%1$s的解析异常,message：%2$s", "ExtCompareTypeParserFactory_3",
                            "bos-wf-engine", new Object[] {}),
                    compareType, WfUtils.getExceptionStacktrace(e)));
        }
    }

    public void registExtCompareTypeParser(WfCompareTypeDto dto) {
        String className = dto.getClassName();
        logger.info(dto.getId() + ":[registExtCompareTypeParser]注册比较符解析类："+className);
        if (WfUtils.isNotEmpty(className)) {
            // 如果一个name对应多个checker，一般不会有这种情况
            extOperationParsers.computeIfAbsent(dto.getId(), k -> TypesContainer.getOrRegister(className));
        }
    }

    /**
     * Only "NOTC" yields true.
     */
    public boolean getNullResult(String compareType) {
        boolean result = false;
        if ("NOTC".equals(compareType)) {
            result = true;
        }
        return result;
    }
}
