/*
 * Removes the executing-job cache entries that WfCacheHelper keeps per business key of an entity,
 * either for all cached keys of the entity or for one bill picked by bill number or primary key.
 * click first requires that the entered entity exists, stores its number in entityNumberStr, and
 * then dispatches to doClearCacheAll or doClearCacheDetail. Both paths go through
 * verifyProcessState, which reloads businessKeysForCache from the cache and, when businessKeyStr
 * is set, checks that single key. These three fields carry state between the calls of one click,
 * so verifyProcessState must run before the cached key list is read, and no key whose job is
 * running or retrying is removed.
 */
package kd.bos.workflow.support.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * 清理核查单据操作的防并发缓存插件。
 */
public class ClearBillOpVerifyCachePlugin extends AbstractWorkflowPlugin {

    /**
     * 定义日志变量。
     */
    private static Log log = LogFactory.getLog(ClearBillOpVerifyCachePlugin.class);

    /**
     * 实体编码文本框
     */
    private final String TXT_ENTITYNUMBER = "txt_entitynumber";

    /**
     * 单据编码文本框
     */
    private final String TXT_BILLNO = "txt_billno";

    /**
     * 单据主键文本框
     */
    private final String TXT_BUSINESSKEY = "txt_businesskey";

    /**
     * 删除当前实体的所有缓存
     */
    private final String BTN_CLEARCACHEALL = "btn_clearcacheall";

    /**
     * 删除当前单据的缓存
     */
    private final String BTN_CLEARCACHEDETAIL = "btn_clearcachedetail";

    /**
     * 当前需要清理流程缓存的实体
     */
    private String entityNumberStr;

    /**
     * 当前需要清理流程缓存的单据
     */
    private String businessKeyStr;

    /**
     * 实体对应的缓存单据主键
     */
    private String[] businessKeysForCache;


    /**
     * 监听按钮点击事件。
     */
    @Override
    public void registerListener(EventObject e) {
        // Both action buttons are registered, and click tells them apart by control key.
        this.addClickListeners(new String[]{BTN_CLEARCACHEALL, BTN_CLEARCACHEDETAIL});
    }

    /**
     * 页面按钮点击事件处理。
     */
    @Override
    public void click(EventObject evt) {
        // A missing event or source control is logged at info level and ignored.
        if (null == evt) {
            log.info("kd.bos.workflow.support.ClearBillOpVerifyCachePlugin.click evt is null.");
            return;
        }
        Control control = (Control) evt.getSource();
        if (null == control) {
            log.info("kd.bos.workflow.support.ClearBillOpVerifyCachePlugin.click control is null.");
            return;
        }

        String key = control.getKey();
        log.info("kd.bos.workflow.support.ClearBillOpVerifyCachePlugin.click key : " + key);
        // Stored in a field so the clear methods and verifyProcessState use the same entity number
        // for this click.
        entityNumberStr = (String) this.getModel().getValue(TXT_ENTITYNUMBER);
        // Runs for both buttons: an entity number that does not resolve to an existing form shows
        // an error and nothing is cleared.
        boolean existForEntityNumber = BillPagePluginUtil.isExistForFormId(entityNumberStr);
        if (!existForEntityNumber) {
            // 实体不存在，请重新输入实体编码。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("操作失败：实体不存在，请重新输入实体编码。", "ClearBillOpVerifyCachePlugin_1", "bos-wf-unittest", new Object[0]));
            return;
        }

        switch (key) {
            case BTN_CLEARCACHEALL:
                doClearCacheAll();
                break;
            case BTN_CLEARCACHEDETAIL:
                doClearCacheDetail();
                break;
            // Any other key does nothing.
            default:
                break;
        }
    }


    /**
     * 删除当前实体类型下所有缓存。
     */
    private void doClearCacheAll() {
        businessKeyStr = null;
        // This call also fills businessKeysForCache; it fails with a tip when the entity has no
        // cached keys.
        boolean isVerifySucess = verifyProcessState();
        if (!isVerifySucess) {
            return;
        }
        if (null == businessKeysForCache || 0 == businessKeysForCache.length) {
            return;
        }
        boolean runningJob = false;
        boolean retrying = false;
        int successCount = 0;
        // Each key is skipped when empty, running or retrying, and the rest are removed and
        // counted; for example, keys A, B and C with B running removes A and C and gives a count
        // of 2.
        for (String key : businessKeysForCache) {
            if (null == key || key.isEmpty()) {
                continue;
            }

            runningJob = this.getRuntimeService().isRunning(key, null, null);
            if (runningJob) {
                continue;
            }

            retrying = this.getRuntimeService().isRetrying(key, null, null);
            if (retrying) {
                continue;
            }
            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(key, entityNumberStr);
            successCount++;
        }

        // Zero means every key was skipped, so the user is told nothing could be removed; any
        // removal at all gives the success message.
        if (0 == successCount) {
            // 当前实体所有任务正在流转或者重试，不能删除
            this.getView().showTipNotification(
                    ResManager.loadKDString("操作失败：当前实体所有任务正在流转或重试，不能删除。", "ClearBillOpVerifyCachePlugin_9", "bos-wf-unittest", new Object[0]));
        } else {
            // 操作成功，当前实体不在流程中的所有缓存已删除。正在运转以及重试的缓存不能删除
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功：当前实体不在流程中的所有缓存已删除。正在运转以及重试的缓存不能删除。",
                            "ClearBillOpVerifyCachePlugin_10", "bos-wf-unittest", new Object[0]));
        }
    }


    /**
     * 删除当前单据缓存。
     */
    private void doClearCacheDetail() {
        // Passes only when a bill is found, its key is among the cached keys and its job is
        // neither running nor retrying; businessKeyStr is set as part of this check.
        boolean isVerifySucess = verifyInputInfo();
        if (!isVerifySucess) {
            return;
        }
        // Removes the entry for the one resolved key under the current entity.
        WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKeyStr, entityNumberStr);
        // 操作成功，当前单据在流程中缓存已删除
        this.getView().showSuccessNotification(
                ResManager.loadKDString("操作成功：当前单据在流程中缓存已删除。", "ClearBillOpVerifyCachePlugin_8", "bos-wf-unittest", new Object[0]));
    }


    /**
     * 验证单据缓存清除条件。
     */
    private boolean verifyInputInfo() {
        String errorNotification = null;
        Object billNo = this.getModel().getValue(TXT_BILLNO);
        boolean emptyForBillNo = (null == billNo || WfUtils.isEmptyString(billNo));

        Object businessKey = this.getModel().getValue(TXT_BUSINESSKEY);
        boolean emptyForBusinessKey = (null == businessKey || WfUtils.isEmptyString(businessKey));
        // At least one of bill number and primary key is required.
        if (emptyForBillNo && emptyForBusinessKey) {
            // 请输入单据编码或者单据主键
            this.getView().showErrorNotification(
                    ResManager.loadKDString("操作失败：请输入单据编码 或 单据主键。", "ClearBillOpVerifyCachePlugin_0", "bos-wf-unittest", new Object[0]));
            return false;
        }

        boolean isExistData = false;
        // The bill number is used only when no primary key is given, so a primary key wins when
        // both are filled.
        if (emptyForBusinessKey) {
            // Loads the bill by number, then takes its id as the business key; a missing bill or
            // an empty id leaves the data marked as not found.
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingleFromCache(entityNumberStr,
                    new QFilter[]{new QFilter("billno", "=", billNo)});
            if (null == billInfo) {
                isExistData = false;
            } else {
                Object billInfoId = billInfo.get("id");
                if (null == billInfoId || WfUtils.isEmptyString(billInfoId)) {
                    isExistData = false;
                } else {
                    businessKeyStr = billInfoId.toString();
                    isExistData = true;
                }
            }
        } else {
            // businessKeyStr is assigned even when the key does not exist, but the not-found
            // branch below then returns false before it is used.
            isExistData = QueryServiceHelper.exists(entityNumberStr, businessKey);
            businessKeyStr = businessKey.toString();
        }

        if (!isExistData) {
            // The error names whichever input was used for the search.
            if (emptyForBusinessKey) {
                // 根据单据编码查询不到数据，请重新输入。
                errorNotification = ResManager.loadKDString("操作失败：根据单据编码查询不到数据，请重新输入。", "ClearBillOpVerifyCachePlugin_3",
                        "bos-wf-unittest", new Object[0]);
            } else {
                // 根据单据主键查询不到数据，请重新输入。
                errorNotification = ResManager.loadKDString("操作失败：根据单据主键查询不到数据，请重新输入。", "ClearBillOpVerifyCachePlugin_2",
                        "bos-wf-unittest", new Object[0]);
            }
            this.getView().showErrorNotification(errorNotification);
            return false;
        }

        // A bill that exists must still pass the cache and job state checks.
        return verifyProcessState();
    }


    /**
     * 校验缓存单据数据状态。
     */
    private boolean verifyProcessState() {
        // 从缓存中获取正在流转指定单据所属的实体类型的任务
        businessKeysForCache = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumberStr);
        // The key list is reread from the cache on every call, so each click works on the current
        // entries; an empty list ends both actions with a tip.
        if (null == businessKeysForCache || 0 == businessKeysForCache.length) {
            // 当前实体缓存不在流程中，无需删除。
            this.getView().showTipNotification(
                    ResManager.loadKDString("操作提示：当前实体缓存不在流程中，无需删除。", "ClearBillOpVerifyCachePlugin_4",
                            "bos-wf-unittest", new Object[0]));
            return false;
        }
        // A null businessKeyStr means a whole-entity clear, so per-bill checks are skipped. As a
        // field it keeps its value from an earlier detail click, so clear-all resets it before
        // calling this check.
        if (null == businessKeyStr) {
            return true;
        }

        List businessKeyList = Arrays.asList(businessKeysForCache);
        // The match is exact string equality against the cached keys.
        if (!businessKeyList.contains(businessKeyStr)) {
            // 当前单据缓存不在流程中，无需删除。
            this.getView().showTipNotification(
                    ResManager.loadKDString("操作提示：当前单据缓存不在流程中，无需删除。", "ClearBillOpVerifyCachePlugin_5",
                            "bos-wf-unittest", new Object[0]));
            return false;
        }

        // A running job is reported before a retrying one, and either state blocks removal of this
        // bill's entry.
        boolean runningJob = this.getRuntimeService().isRunning(businessKeyStr, null, null);
        if (runningJob) {
            // 当前单据任务正在流转，不能删除。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("操作失败：当前单据任务正在流转，不能删除。", "ClearBillOpVerifyCachePlugin_6", "bos-wf-unittest", new Object[0]));
            return false;
        }

        boolean retrying = this.getRuntimeService().isRetrying(businessKeyStr, null, null);
        if (retrying) {
            // 当前单据任务正在重试，不能删除。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("操作失败：当前单据缓任务正在重试，不能删除。", "ClearBillOpVerifyCachePlugin_7", "bos-wf-unittest", new Object[0]));
            return false;
        }

        return true;
    }


}
