/*
 * Keeps a single, lazily created registry from parser keys to IRelationParser classes and hands
 * out a fresh parser object for a key on each request. The map is filled once in the private
 * constructor, so the only key it knows is adminOrgService, mapped to AdminOrgRelationParser.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 参与人关系计算工厂类
 * 存放所有参与人计算类标识和实例化类的映射关系
 * 
 */

public class ParticipantServiceFactory {

    private static Log logger = LogFactory.getLog(ParticipantServiceFactory.class);

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed factory
     * to other threads.
     */
    private static volatile ParticipantServiceFactory instance = null;

    /**
     * Written only during construction and only read afterwards, so the plain HashMap is not
     * modified once the instance is visible.
     */
    private final Map<String, Class<? extends IRelationParser>> participantServices = new HashMap<String, Class<? extends IRelationParser>>();

    private ParticipantServiceFactory() {
        this.register();
    }

    /**
     * 注册参与人关系计算实列化的解析类
     */
    private void register() {
        participantServices.put("adminOrgService", AdminOrgRelationParser.class);
    }

    public static ParticipantServiceFactory getInstance() {
        if (instance == null) {
            synchronized (ParticipantServiceFactory.class) {
                if (instance == null) {
                    instance = new ParticipantServiceFactory();
                }
            }
        }
        return instance;
    }

    /**
     * 通过关系计算类标识获取实例化对象
     * @param key 标识
     */
    public IRelationParser getRelationParser(String key) {
        logger.info("[participantParse]:解析类标识开始：" + key);
        // A null or empty key is rejected with a KDException instead of being looked up.
        if (WfUtils.isEmpty(key)) {
            throw new KDException(WFErrorCode.participantParseError(),
                    new Object[] {ResManager.loadKDString("参与人协作类型计算实例化解析类异常，实例化类标识为空", "ParticipantServiceFactory_1", "bos-wf-engine", new Object[0])});
        }

        Class<? extends IRelationParser> clazz = participantServices.get(key);
        IRelationParser parser;
        if (clazz != null) {
            try {
                // Each call reflectively creates a new parser, which needs an accessible
                // no-argument constructor; any failure is rethrown as a KDException whose message
                // carries the key.
                parser = clazz.newInstance();
                logger.info("[participantParse]:解析类标识完成：" + key);
            } catch (Exception e) {
                throw new KDException(WFErrorCode.participantParseError(),
                        new Object[] {String.format(ResManager.loadKDString("参与人协作类型计算实例化解析类异常，实例化类标识：%s",
                                "ParticipantServiceFactory_2", "bos-wf-engine", new Object[0]), key)});
            }
        } else {
            // An unregistered key yields null rather than an exception, so callers must check the
            // result.
            parser = null;
            logger.info("[participantParse]:未找到对应的解析类：" + key);
        }
        return parser;
    }
}
