/*
 * Drives a workflow designer dialog in which a user chooses, for one bill page (PC or mobile),
 * which fields are hidden or editable, which buttons and toolbar items are hidden, and which
 * labels and images stay visible. When the form opens, the node's "context" parameter supplies the
 * page type and node properties. The form key from those properties locates the runtime form
 * metadata, and its controls are sorted into three maps that fill three entry grids. Earlier
 * choices from the "value" parameter are applied as the grids fill. On submit, the checked rows
 * become comma-joined name and number strings that are returned to the parent; the page cache
 * carries the page name and key from opening to submit.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.metadata.form.control.CustomControlAp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.workflow.design.property.alias.AliasConverterFactory;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 单据页面属性设置
 **/
public class BillPageAttributeConfigPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Key used both in the node properties and in the page cache; setBillBaseInfo stores the page
     * title under it, and on submit it comes back as "pagename".
     */
    private static final String FORM_KEY_TEXT = "formKeyText";

    private static final String FIELDNAME = "fieldname";

    /**
     * Serves as a column of the field grid and as a key of the submitted and saved settings maps.
     * DISPLAY is a settings key only, and when read back it means the opposite of HIDE.
     */
    private static final String MODIFY = "modify";
    private static final String DISPLAY = "display";

    private static final String HIDE = "hide";

    /**
     * Key of the comma-joined number string in saved settings, and the per-row key when the saved
     * value is a list.
     */
    private static final String FIELDNUMBER = "fieldnumber";

    private static final String MOBILE = "mobile";

    /**
     * Only isHiddenForParentContainer writes to this logger.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Joins a container key and its localized name in the container cache, e.g.
     * "entryentity_and_Details", which getBillInfoMap splits back into "entryentity" and
     * "Details".
     */
    private String splitChar = "_and_";

    // pc端页面
    private static final String FORMKEYTYPE_PC = "formKey";
    private static final String ITEMSTYPE_PC = "formKey.Editor.items";

    // 移动端页面
    private static final String FORMKEYTYPE_MOBILE = "mobilFormKey";
    private static final String ITEMSTYPE_MOBILE = "mobilFormKey.Editor.items";

    /**
     * Custom-parameter key whose value "mobile" selects mobile mode; any other value, or none,
     * means PC.
     */
    private static final String OPENPAGETYPE = "openPageType";

    // 实体名
    private static final String TABPAGE_FIELD = "tabpage_field";
    /**
     * Each grid key below is paired with the tab page that setBillInfo shows or hides depending on
     * whether its map has entries.
     */
    private static final String SETTINGENTITY = "settingentity";
    private static final String TABPAGE_BTN = "tabpage_btn";
    private static final String SETTINGENTITY_BTN = "settingentity_btn";

    // 描述
    private String LABEL_MOB_TIPS = "label_mob_tips";

    // 画布
    private static final String TABPAGE_LI = "tabpage_li";
    private static final String SETTINGENTITY_LI = "settingentity_li";

    /**
     * Keys of the map that setBillBaseInfo returns to afterCreateNewData.
     */
    private static final String TRUEFORMKEY = "trueFormKey";
    private static final String ENTITYNUMBER = "entityNumber";

    // 屏蔽字段数组
    private static final String[] BLACKCONTROLCODES = {"imageap", "imageap1", "imageap2", "imageap3"};

    /**
     * Registering this plugin on both buttons is what routes their clicks to click().
     */
    @Override
    public void initialize() {
        // 初始化绑定事件
        Button btnsubmit = getView().getControl("btn_submit");
        btnsubmit.addClickListener(this);

        Button btncancel = getView().getControl("btn_cancel");
        btncancel.addClickListener(this);

    }

    /**
     * setBillBaseInfo must run first: it caches the page name and key that submit reads, and it
     * returns null after closing the view when no form key is set, in which case the grids are not
     * filled.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            FormShowParameter params = getView().getFormShowParameter();
            Object openPageType = getPageTypeByParameter(params);
            Map<String, Object> returnData = setBillBaseInfo(params, openPageType);
            if (null != returnData) {
                setBillEntryInfos(returnData.get(TRUEFORMKEY).toString(), returnData.get(ENTITYNUMBER).toString(), openPageType);
            }
            hideEditableColumn(params);
        } catch (Exception e) {
            // Only business exceptions, such as the one thrown when metadata is missing, are shown
            // to the user; any other exception ends the method without a message.
            if (e instanceof KDBizException) {
                getView().showErrorNotification(((KDBizException) e).getMessage());
            }
        }
    }

    /**
     * 移动端页面标识以$结尾时隐藏是否可编辑列
     *
     * @param params
     */
    private void hideEditableColumn(FormShowParameter params) {
        JSONObject customParam = (JSONObject) params.getCustomParam("context");
        if (customParam != null) {
            JSONObject nodeProperties = customParam.getJSONObject("nodeProperties");
            // Applies only when the dialog was opened for the mobile page and that page key ends
            // with "$".
            if (nodeProperties != null && MOBILE.equals(customParam.getString(OPENPAGETYPE))) {
                String mobileFormKey = nodeProperties.getString(FORMKEYTYPE_MOBILE);
                if (mobileFormKey != null && mobileFormKey.endsWith("$")) {
                    EntryGrid entry = getControl(SETTINGENTITY);
                    // Sets the column property "vi" of the modify column to false in the field
                    // grid.
                    entry.setColumnProperty(MODIFY, "vi", false);
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption must be set here, before the form is shown, so it picks the mobile or PC
        // title from the page type.
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        Object openPageType = getPageTypeByParameter(parameter);
        if (MOBILE.equals(openPageType)) {
            // 设置标题
            parameter.setCaption(ResManager.loadKDString("移动单据界面属性设置", "BillPageAttributeConfigPlugin_2", "bos-wf-formplugin", new Object[0]));
        } else {
            // 设置标题
            parameter.setCaption(ResManager.loadKDString("单据界面属性设置", "BillPageAttributeConfigPlugin_1", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * getPageTypeByParameter: 获取页面类型
     */
    private Object getPageTypeByParameter(FormShowParameter parameter) {
        // Requires the "context" custom parameter; it is dereferenced without a null check.
        Map<String, Object> extendData = (Map<String, Object>) parameter.getCustomParam("context");
        return extendData.get(OPENPAGETYPE);
    }

    /**
     * setBillEntryInfos: 设置分录内容
     */
    private void setBillEntryInfos(String formKey, String entityNumber, Object openPageType) {
        // The three maps map control number to display name; getBillInfoMap fills them from the
        // metadata and setBillInfoSelected turns each into grid rows.
        Map<String, String> fieldInfoMap = new HashMap<>();
        Map<String, String> btnInfoMap = new HashMap<>();
        Map<String, String> liInfoMap = new HashMap<>();
        getBillInfoMap(formKey, entityNumber, openPageType, fieldInfoMap, btnInfoMap, liInfoMap);
        setBillInfoSelected(fieldInfoMap, btnInfoMap, liInfoMap);
    }

    /**
     * setBillInfoSelected 设置单据字段已选项
     */
    private void setBillInfoSelected(Map<String, String> fieldInfoMap, Map<String, String> btnInfoMap, Map<String, String> liInfoMap) {
        // Previously saved settings arrive in one of two shapes: a list of per-control maps, each
        // with fieldnumber, hide, modify and id, or a map with "field", "btn" and "img" entries in
        // the shape produced by submitDataOptimize.
        Object value = getView().getFormShowParameter().getCustomParams().get("value");

        Map<String, Object> billInfoSelectedMapForField = null;
        Map<String, Object> billInfoSelectedMapForBtn = null;
        Map<String, Object> billInfoSelectedMapForLi = null;

        // True selects the map shape, in which a control's flags are found by searching
        // comma-joined number strings; false selects the list shape, looked up by number.
        boolean optimize = true;

        if (value instanceof List) {
            List<Map<String, Object>> valueList = (List<Map<String, Object>>) value;
            Map<String, Object> billInfoSelectedMap = new HashMap<>(valueList.size());
            for (Map<String, Object> entity : valueList) {
                // Rows without a number are dropped; when two rows share a number, the later one
                // wins.
                if (null == entity || null == entity.get(FIELDNUMBER)) {
                    continue;
                }
                billInfoSelectedMap.put(entity.get(FIELDNUMBER).toString(), entity);
            }
            // In the list shape one lookup serves all three grids.
            billInfoSelectedMapForField = billInfoSelectedMap;
            billInfoSelectedMapForBtn = billInfoSelectedMap;
            billInfoSelectedMapForLi = billInfoSelectedMap;
            optimize = false;
        } else if (value instanceof Map) {
            billInfoSelectedMapForField = (Map<String, Object>) ((Map<String, Object>) value).get("field");
            billInfoSelectedMapForBtn = (Map<String, Object>) ((Map<String, Object>) value).get("btn");
            billInfoSelectedMapForLi = (Map<String, Object>) ((Map<String, Object>) value).get("img");
        }

        setBillInfo(fieldInfoMap, billInfoSelectedMapForField, SETTINGENTITY, optimize);
        setBillInfo(btnInfoMap, billInfoSelectedMapForBtn, SETTINGENTITY_BTN, optimize);
        setBillInfo(liInfoMap, billInfoSelectedMapForLi, SETTINGENTITY_LI, optimize);
    }

    /**
     * setBillInfo 设置单据信息到分录
     */
    private void setBillInfo(Map<String, String> billInfoMap, Map<String, Object> billInfoSelectedMap, String entityName, boolean optimize) {
        // Picks which tab page to show or hide; an unrecognised grid name leaves it null.
        String tabPageName = null;
        if (SETTINGENTITY.equals(entityName)) {
            tabPageName = TABPAGE_FIELD;
        } else if (SETTINGENTITY_BTN.equals(entityName)) {
            tabPageName = TABPAGE_BTN;
        } else if (SETTINGENTITY_LI.equals(entityName)) {
            tabPageName = TABPAGE_LI;
        }
        if (null != billInfoMap && 0 != billInfoMap.size()) {
            IDataModel model = getModel();
            String id = null;
            String fieldNumber = null;
            String fieldName = null;
            boolean isHide = false;
            boolean isModify = false;
            // Row index written to; it matches each newly created row only if the grid had no rows
            // before this call.
            int i = 0;
            JSONObject entityInfo = null;
            for (Entry<String, String> fieldInfoEntry : billInfoMap.entrySet()) {
                if (null == fieldInfoEntry) {
                    continue;
                }

                fieldNumber = fieldInfoEntry.getKey();
                fieldName = fieldInfoEntry.getValue();
                if (null == fieldNumber && null == fieldName) {
                    continue;
                }

                model.createNewEntryRow(entityName);
                // Defaults per row: fields start visible and read-only, while buttons and images
                // start hidden (images are stored as livisible = !isHide). isModify is only reset
                // and used for fields.
                if (SETTINGENTITY.equals(entityName)) {
                    isHide = false;
                    isModify = false;
                } else if (SETTINGENTITY_BTN.equals(entityName)) {
                    isHide = true;
                } else if (SETTINGENTITY_LI.equals(entityName)) {
                    isHide = true;
                }
                if (null != billInfoSelectedMap && !billInfoSelectedMap.isEmpty()) {
                    // In the map shape, modify is read only for fields, and hide falls back to an
                    // inverted "display" lookup inside getBooleanValueFromSelectedMap.
                    if (optimize) {
                        if (SETTINGENTITY.equals(entityName)) {
                            isModify = getBooleanValueFromSelectedMap(billInfoSelectedMap, MODIFY, fieldNumber);
                        }
                        isHide = getBooleanValueFromSelectedMap(billInfoSelectedMap, HIDE, fieldNumber);
                    } else {
                        // Only the list shape carries an id; with no saved row, the defaults above
                        // stand.
                        entityInfo = (JSONObject) billInfoSelectedMap.get(fieldNumber);
                        if (null != entityInfo) {
                            isHide = DesignerModelUtil.getBooleanValue(entityInfo.get(HIDE));
                            isModify = DesignerModelUtil.getBooleanValue(entityInfo.get("modify"));
                            id = entityInfo.getString("id");
                        }
                    }
                }
                if (SETTINGENTITY.equals(entityName)) {
                    model.setValue("fieldid", id, i);
                    model.setValue("fieldnumber", fieldNumber, i);
                    model.setValue(FIELDNAME, fieldName, i);
                    model.setValue(HIDE, isHide, i);
                    model.setValue(MODIFY, isModify, i);
                }
                if (SETTINGENTITY_BTN.equals(entityName)) {
                    // 按钮ID
                    model.setValue("btnid", id, i);
                    model.setValue("btnnumber", fieldNumber, i);
                    model.setValue("btnname", fieldName, i);
                    model.setValue("btnhide", isHide, i);
                }
                if (SETTINGENTITY_LI.equals(entityName)) {
                    // 画布回显存储ID
                    model.setValue("liid", id, i);
                    model.setValue("linumber", fieldNumber, i);
                    model.setValue("liname", fieldName, i);
                    // The image grid stores visibility, so the hide flag is inverted here.
                    model.setValue("livisible", !isHide, i);
                }
                i++;
                // id is cleared after every row so a saved id cannot carry over to the next
                // control.
                id = null;
            }
            getView().setVisible(Boolean.TRUE, tabPageName);
        } else {
            getView().setVisible(Boolean.FALSE, tabPageName);
        }
    }

    /**
     * getBillInfoMap: 获取单据字段信息
     */
    private void getBillInfoMap(String formKey, String entityNumber, Object openPageType, Map<String, String> fieldInfoMap, Map<String, String> btnInfoMap, Map<String, String> liInfoMap) {
        // Nothing is read unless all three maps are supplied.
        if (null != fieldInfoMap && null != btnInfoMap && null != liInfoMap) {
            String fieldNumber = null;
            String fieldName = null;
            // For the bill summary page, the mobile form items of the entity go straight into the
            // field map; no buttons or images are collected.
            if ("billSummary".equals(formKey)) {
                // 单据摘要直接取移动表单项
                fieldInfoMap.putAll(MobileFormUtils.getItems(entityNumber));
            } else {
                String queryNumber = null;
                // A mobile page whose key ends in "_mob" is reached through the entity's own
                // metadata and its mobile sub-metadata; any other page key is read directly.
                boolean isEntityMob = MOBILE.equals(openPageType) && null != formKey && formKey.endsWith("_mob");

                if (isEntityMob) {
                    queryNumber = entityNumber;
                } else {
                    queryNumber = formKey;
                }
                // If no metadata is found, the maps stay empty and the empty-field check at the
                // end throws.
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(queryNumber, MetaCategory.Form), MetaCategory.Form);
                if (null != formMetadata) {
                    if (isEntityMob) {
                        BillFormAp billFormAp = (BillFormAp) formMetadata.getRootAp();
                        formMetadata = billFormAp.getMobMeta();
                    }
                    // The helper always throws, so getItems and getItem below only run on metadata
                    // whose index was built.
                    if (null == formMetadata) {
                        dealExpectionForMetadataEmpty(openPageType);
                    } else {
                        formMetadata.createIndex();
                    }

                    // id和名称
                    Map<String, String> entryIdNameMap = new HashMap<>();
                    StringBuilder entryIds = null;
                    String entryIdName = null;

                    String toolBarId = null;
                    String controlApVisible = null;
                    List<ControlAp<?>> li = formMetadata.getItems();
                    if (WfUtils.isNotEmptyForCollection(li)) {
                        List<String> blackControls = Arrays.asList(BLACKCONTROLCODES);
                        for (ControlAp<?> controlAp : li) {
                            if (controlAp.isHidden()) {
                                continue;
                            }
                            fieldNumber = null;
                            fieldName = null;

                            toolBarId = null;
                            // A fresh chain per control, so each walk caches only the ids it
                            // visited itself.
                            entryIds = new StringBuilder();

                            // Entry and card-entry fields outside a visible container are skipped.
                            // Example: container "entryentity_and_Details" with control
                            // qty/Quantity gives number "entryentity.qty" and name
                            // "Details.Quantity". String.split drops a trailing empty part, so an
                            // empty container name leaves one part and the name is the control
                            // name alone.
                            if (EntryFieldAp.class.isInstance(controlAp) || CardEntryFieldAp.class.isInstance(controlAp)) {
                                entryIdName = getEntryIdName(entryIdNameMap, controlAp.getParentId(), entryIds, formMetadata);
                                if (null == entryIdName) {
                                    continue;
                                }

                                fieldNumber = entryIdName.split(splitChar)[0] + "." + controlAp.getKey();
                                fieldName =
                                    entryIdName.split(splitChar).length > 1
                                        ? entryIdName.split(splitChar)[1] + "." + controlAp.getName().getLocaleValue() : controlAp.getName().getLocaleValue();
                            } else {
                                // A control is skipped when it, or any container above it, is
                                // hidden.
                                if (isHiddenForParentContainer(controlAp, formMetadata)) {
                                    continue;
                                }
                                // Toolbar items are numbered item key first, then toolbar key,
                                // e.g. "bar_save.tbmain".
                                toolBarId = getToolBarIdForControl(controlAp, formMetadata);
                                if (null != toolBarId) {
                                    fieldNumber = controlAp.getKey() + "." + toolBarId;
                                    fieldName = controlAp.getName().getLocaleValue();
                                } else if (controlAp.getClass().equals(FieldAp.class) || controlAp.getClass().equals(AttachmentPanelAp.class) ||
                                    controlAp.getClass().equals(CustomControlAp.class) || controlAp.getClass().equals(VectorAp.class)) {
                                    fieldNumber = controlAp.getKey();
                                    fieldName = controlAp.getName().getLocaleValue();
                                } else if (controlAp instanceof ButtonAp) {
                                    // 不可点击的标签和图片不参与设置
                                    if (!controlAp.getClass().equals(ButtonAp.class) &&
                                        ((controlAp instanceof LabelAp && !((LabelAp) controlAp).isClickable())
                                        || (controlAp instanceof ImageAp && !((ImageAp) controlAp).isClickable()))) {
                                        continue;
                                    }
                                    entryIdName = getEntryIdName(entryIdNameMap, controlAp.getParentId(), entryIds, formMetadata);
                                    if (null != entryIdName) {
                                        fieldNumber = entryIdName.split(splitChar)[0] + "." + controlAp.getKey();
                                        fieldName =
                                            entryIdName.split(splitChar).length > 1 ? entryIdName.split(splitChar)[1] + "." + controlAp.getName().getLocaleValue() :
                                                controlAp.getName().getLocaleValue();
                                    } else {
                                        fieldNumber = controlAp.getKey();
                                        fieldName = controlAp.getName().getLocaleValue();
                                    }
                                }
                            }
                            // Sorting: toolbar items, exact buttons and vector controls go to the
                            // button map; labels and images go to the image map only if their
                            // visible setting contains "view"; everything else goes to the field
                            // map. Because these are HashMaps, a repeated number overwrites the
                            // earlier name and grid rows follow no form order.
                            if (null != fieldNumber && !blackControls.contains(fieldNumber)) {
                                if (null != toolBarId || controlAp.getClass().equals(ButtonAp.class) || controlAp instanceof VectorAp) {
                                    btnInfoMap.put(fieldNumber, fieldName);
                                } else if (controlAp instanceof LabelAp || controlAp instanceof ImageAp) {
                                    controlApVisible = controlAp.getVisible();
                                    if (WfUtils.isNotEmpty(controlApVisible) && controlApVisible.contains("view")) {
                                        liInfoMap.put(fieldNumber, fieldName);
                                    }
                                } else {
                                    fieldInfoMap.put(fieldNumber, fieldName);
                                }
                            }
                        }
                    }
                }
            }
            // A page with no selectable fields is treated as missing metadata and aborts with a
            // business exception, even if buttons were found.
            if (null == fieldInfoMap || fieldInfoMap.isEmpty()) {
                dealExpectionForMetadataEmpty(openPageType);
                return;
            }
        }
    }

    /**
     * 获取控件所属工具条的ID 注：如果不存在工具条，返回null
     *
     * @param controlAp  控件模型
     * @param formMetadata
     * @return 工具条id
     */
    private String getToolBarIdForControl(ControlAp<?> controlAp, FormMetadata formMetadata) {
        // Matches only the three exact bar item classes and expects the parent item to exist in
        // the metadata.
        Class<?> clazz = controlAp.getClass();
        if (BarItemAp.class.equals(clazz) || MBarItemAp.class.equals(clazz) || AdvConBarItemAp.class.equals(clazz)) {
            return formMetadata.getItem(controlAp.getParentId()).getKey();
        }
        return null;
    }

    /**
     * Finds the nearest entry, card entry or advanced container above entryId and returns
     * "key_and_name" or null. Each id walked is appended to entryIds, and the result is cached
     * under that chain. Example: a parent "flex1" inside "entryentity" caches "flex1,entryentity,"
     * so a later control whose parent is flex1 is answered from the cache.
     */
    private String getEntryIdName(Map<String, String> entryIdNameMap, String entryId, StringBuilder entryIds, FormMetadata formMetadata) {
        String entryIdName = null;

        Set<Entry<String, String>> entrySet = entryIdNameMap.entrySet();
        Iterator<Entry<String, String>> entrySetIterator = entrySet.iterator();

        Entry<String, String> entry = null;
        while (entrySetIterator.hasNext()) {
            entry = entrySetIterator.next();
            // A cached key may list several ids; a match on any of them reuses that walk's result.
            if (Arrays.asList(entry.getKey().split(",")).contains(entryId)) {
                entryIdName = entry.getValue();
                break;
            }
        }

        if (null == entryIdName) {
            entryIds.append(entryId).append(',');

            ControlAp controlAp = formMetadata.getItem(entryId);
            // A missing or hidden item ends the walk with null, which is cached too so the same
            // dead end is not walked again.
            if (null != controlAp && !controlAp.isHidden()) {
                // 分录、卡片分录或高级面板容器
                if (controlAp.getClass().equals(EntryAp.class) || CardEntryAp.class.isInstance(controlAp) ||
                    AdvConAp.class.isInstance(controlAp)) {
                    entryIdName = controlAp.getKey() + splitChar + controlAp.getName().getLocaleValue();
                    // The container itself is not hidden at this point, so this checks the
                    // containers above it.
                    if (isHiddenForParentContainer(controlAp, formMetadata)) {
                        entryIdName = null;
                    }
                    entryIdNameMap.put(entryIds.toString(), entryIdName);
                } else {
                    // Not a container: keep climbing with the same chain, so the deepest call
                    // caches the full chain.
                    entryIdName = getEntryIdName(entryIdNameMap, controlAp.getParentId(), entryIds, formMetadata);
                }
            } else {
                entryIdNameMap.put(entryIds.toString(), entryIdName);
            }
        }

        return entryIdName;
    }

    /**
     * Recursively climbs parent ids and returns true at the first hidden item; the climb stops
     * when getItem finds no item. An exception during lookup is logged and that level counts as
     * not hidden.
     */
    private boolean isHiddenForParentContainer(ControlAp controlAp, FormMetadata formMetadata) {
        boolean isHidden = false;
        if (null != controlAp) {
            isHidden = controlAp.isHidden();
            if (!isHidden) {
                try {
                    isHidden = isHiddenForParentContainer(formMetadata.getItem(controlAp.getParentId()), formMetadata);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return isHidden;
    }

    /**
     * setBillBaseInfo: 获取单据基础信息
     */
    private Map<String, Object> setBillBaseInfo(FormShowParameter params, Object openPageType) {
        // Returns null, after showing a message and closing the view, when the node has no form
        // key for the chosen page type; otherwise returns the form key and entity number.
        String formKeyType = null;
        String itemsType = null;
        boolean isShowMobTips = false;

        Map<String, Object> returnData = null;

        if (MOBILE.equals(openPageType)) {
            formKeyType = FORMKEYTYPE_MOBILE;
            itemsType = ITEMSTYPE_MOBILE;
            isShowMobTips = true;
        } else {
            formKeyType = FORMKEYTYPE_PC;
            itemsType = ITEMSTYPE_PC;
        }
        // The mobile tips label is shown only in mobile mode.
        getView().setVisible(isShowMobTips, LABEL_MOB_TIPS);
        Map<String, Object> extendData = (Map<String, Object>) params.getCustomParam("context");
        Map<String, Object> nodeProperties = (Map<String, Object>) extendData.get("nodeProperties");
        Object formKey = nodeProperties.get(formKeyType);
        // 如果formKey为空则取消窗口
        if (null == formKey) {
            getView().showMessage(ResManager.loadKDString("请选择相关的显示页面。", "BillPageAttributeConfigPlugin_3", "bos-wf-formplugin", new Object[0]));
            getView().close();
        } else {
            returnData = new HashMap<>();
            // 获取单据名称就直接去nodeProperties中去取，不需要再去找了
            String formKeyText = (String) nodeProperties.get(FORM_KEY_TEXT);

            IPageCache cache = getPageCache();
            cache.put(FORM_KEY_TEXT, formKeyText);
            // Both the PC and the mobile key are cached under the PC key name, since submit reads
            // only that entry as "pagenumber".
            cache.put(FORMKEYTYPE_PC, (String) formKey);
            nodeProperties.get("entityName").toString();
            String entityNumber = nodeProperties.get("entityNumber").toString();

            // The modify column is enabled only when the node allows field modification and the
            // page is not the bill summary.
            Boolean isFieldModified = DesignerModelUtil.getBooleanValue(nodeProperties.get("billSetting.fieldModified")) && !"billSummary".equals(formKey);
            FieldEdit fe = getControl(MODIFY);
            fe.setEnable("", isFieldModified, -1);
            returnData.put(TRUEFORMKEY, formKey);
            returnData.put(ENTITYNUMBER, entityNumber);
        }
        return returnData;

    }

    /**
     * 绑定页面按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        //判断哪个按钮触发的事件
        Button btn = (Button) evt.getSource();
        // The key is lowercased before matching, so the case of the button key does not matter.
        switch (btn.getKey().toLowerCase()) {
            case "btn_submit":
                // 设置需要返回的结果集信息
                submitDataOptimize();
                break;
            case "btn_cancel":
                cancelData();
                break;
            default:
                break;
        }
    }

    /**
     * cancelData 取消回调刷新
     */
    private void cancelData() {
        // Closes without returning data to the parent, after dropping the cached page name and
        // key.
        IPageCache cache = getPageCache();
        cache.remove(FORM_KEY_TEXT);
        cache.remove(FORMKEYTYPE_PC);
        getView().close();
    }

    /**
     * 获取屏蔽字段数组
     */
    public static String[] getBlackControlCodes() {
        // Returns the array itself, not a copy.
        return BLACKCONTROLCODES;
    }

    /**
     * Always throws; the message argument names the PC or mobile bill form depending on the page
     * type.
     */
    private void dealExpectionForMetadataEmpty(Object openPageType) {
        String tipsPageType = null;
        if (MOBILE.equals(openPageType)) {
            tipsPageType = ResManager.loadKDString("单据移动表单", "BillPageAttributeConfigPlugin_4", "bos-wf-formplugin", new Object[0]);
        } else {
            tipsPageType = ResManager.loadKDString("单据表单", "BillPageAttributeConfigPlugin_5", "bos-wf-formplugin", new Object[0]);
        }
        throw new KDBizException(WFErrorCode.billPageAttributeConfigErrorForMetadataNotExist(), tipsPageType);
    }

    /**
     * submitDataOptimize 提交数据优化
     */
    private void submitDataOptimize() {
        // Each grid adds its entry ("field", "btn", "img") only when it has something to report.
        // The cache is cleared only after the three calls, because they read the page name and key
        // from it.
        HashMap<String, Object> submitDataOptimizeSumMap = new HashMap<>(3);
        //添加设置字段字段信息到paramMap中
        setSubmitDataOptimizeMap(SETTINGENTITY, submitDataOptimizeSumMap);
        //添加设置按钮信息到paramMap中
        setSubmitDataOptimizeMap(SETTINGENTITY_BTN, submitDataOptimizeSumMap);
        //添加设置画布信息到paramMap中
        setSubmitDataOptimizeMap(SETTINGENTITY_LI, submitDataOptimizeSumMap);
        IPageCache cache = getPageCache();
        cache.remove(FORM_KEY_TEXT);
        cache.remove(FORMKEYTYPE_PC);

        // With nothing selected the parent receives an empty map; otherwise "id" holds the raw
        // settings and "name" their converted text from the wf_billpageattrcfg alias converter.
        Map<String, Object> param = new HashMap<>();
        if (null != submitDataOptimizeSumMap && !submitDataOptimizeSumMap.isEmpty()) {
            param.put("id", submitDataOptimizeSumMap);
            param.put("name", AliasConverterFactory.create("wf_billpageattrcfg").convert(submitDataOptimizeSumMap));
        }
        getView().returnDataToParent(param);
        getView().close();
    }

    /**
     * Returns null when there is no model or the grid has no rows; otherwise a map with up to
     * three flag entries (hide, modify, display) plus the page name and number.
     */
    private HashMap<String, Object> getSubmitDataOptimizeMap(String entityName) {
        IDataModel model = getModel();
        if (null == model) {
            return null;
        }

        int settingResultCount = model.getEntryRowCount(entityName);
        if (settingResultCount < 1) {
            return null;
        }

        HashMap<String, Object> submitDataOptimizeMap = null;

        boolean sceneForField = SETTINGENTITY.equals(entityName);
        boolean sceneForBtn = SETTINGENTITY_BTN.equals(entityName);
        boolean sceneForImg = SETTINGENTITY_LI.equals(entityName);

        StringBuilder fieldNameForModify = new StringBuilder();
        StringBuilder fieldNumberForModify = new StringBuilder();
        int countForModify = 0;

        StringBuilder fieldNameForHide = new StringBuilder();
        StringBuilder fieldNumberForHide = new StringBuilder();
        int countForHide = 0;

        StringBuilder fieldNameForDisplay = new StringBuilder();
        StringBuilder fieldNumberForDisplay = new StringBuilder();
        DynamicObject settledDataObj = null;
        int countForDisplay = 0;

        Object fieldName = null;
        Object fieldNumber = null;
        for (int i = 0; i < settingResultCount; i++) {
            settledDataObj = model.getEntryRowEntity(entityName, i);
            if (null == settledDataObj) {
                continue;
            }

            // Field rows may land in both the modify and hide lists; unchecked fields land in
            // neither.
            if (sceneForField) {
                if (DesignerModelUtil.getBooleanValue(settledDataObj.get("modify"))) {
                    fieldNameForModify.append((Object) settledDataObj.get("fieldname")).append(",");
                    fieldNumberForModify.append((Object) settledDataObj.get(FIELDNUMBER)).append(",");
                    countForModify++;
                }

                if (DesignerModelUtil.getBooleanValue(settledDataObj.get(HIDE))) {
                    fieldNameForHide.append((Object) settledDataObj.get("fieldname")).append(",");
                    fieldNumberForHide.append((Object) settledDataObj.get(FIELDNUMBER)).append(",");
                    countForHide++;
                }
            }

            // Every button row lands in exactly one of the hide and display lists.
            if (sceneForBtn) {
                fieldName = settledDataObj.get("btnname");
                fieldNumber = settledDataObj.get("btnnumber");
                if (DesignerModelUtil.getBooleanValue(settledDataObj.get("btnhide"))) {
                    fieldNameForHide.append(fieldName).append(",");
                    fieldNumberForHide.append(fieldNumber).append(",");
                    countForHide++;
                } else {
                    fieldNameForDisplay.append(fieldName).append(",");
                    fieldNumberForDisplay.append(fieldNumber).append(",");
                    countForDisplay++;
                }
            }

            // Only visible images are listed; hidden ones are implied by their absence.
            if (sceneForImg && DesignerModelUtil.getBooleanValue(settledDataObj.get("livisible"))) {
                fieldNameForDisplay.append((Object) settledDataObj.get("liname")).append(",");
                fieldNumberForDisplay.append((Object) settledDataObj.get("linumber")).append(",");
                countForDisplay++;
            }
        }

        // When every button is hidden, null is returned and no "btn" entry is submitted. On
        // reopening, the missing entry leaves buttons at their default of hidden, so the result is
        // the same.
        if (sceneForBtn && countForDisplay == 0) {
            return submitDataOptimizeMap;
        }

        submitDataOptimizeMap = new HashMap<>(4);

        if (countForHide > 0) {
            submitDataOptimizeMap.put(HIDE, getSettledDataMap(countForHide, fieldNameForHide, fieldNumberForHide));
        }

        if (countForModify > 0) {
            submitDataOptimizeMap.put(MODIFY, getSettledDataMap(countForModify, fieldNameForModify, fieldNumberForModify));
        }

        if (countForDisplay > 0) {
            submitDataOptimizeMap.put(DISPLAY, getSettledDataMap(countForDisplay, fieldNameForDisplay, fieldNumberForDisplay));
        }

        // The page name and number are attached only when at least one flag list was produced, so
        // an empty map still signals "nothing to save".
        Set<String> keySet = submitDataOptimizeMap.keySet();
        if (keySet.contains(HIDE) || keySet.contains(MODIFY) || keySet.contains(DISPLAY)) {
            submitDataOptimizeMap.put("pagename", getPageCache().get(FORM_KEY_TEXT));
            submitDataOptimizeMap.put("pagenumber", getPageCache().get(FORMKEYTYPE_PC));
        }

        return submitDataOptimizeMap;
    }

    /**
     * Strips the trailing comma from each joined string, e.g. "qty,amount," becomes "qty,amount";
     * count is only the initial capacity.
     */
    private HashMap<String, String> getSettledDataMap(int count, StringBuilder fieldName, StringBuilder fieldNumber) {
        HashMap<String, String> settledDataMapForHide = new HashMap<>(count);
        if (null != fieldName && fieldName.length() > 1) {
            settledDataMapForHide.put(FIELDNAME, fieldName.substring(0, fieldName.length() - 1));
        }
        if (null != fieldNumber && fieldNumber.length() > 1) {
            settledDataMapForHide.put(FIELDNUMBER, fieldNumber.substring(0, fieldNumber.length() - 1));
        }

        return settledDataMapForHide;
    }

    /**
     * setSubmitDataOptimizeMap 获取设置字段对应的信息
     */
    private void setSubmitDataOptimizeMap(String entityName, HashMap<String, Object> submitDataOptimizeSumMap) {
        HashMap<String, Object> submitDataOptimizeMap = getSubmitDataOptimizeMap(entityName);
        if (null == submitDataOptimizeMap || submitDataOptimizeMap.isEmpty()) {
            return;
        }

        if (SETTINGENTITY.equals(entityName)) {
            submitDataOptimizeSumMap.put("field", submitDataOptimizeMap);
        } else if (SETTINGENTITY_BTN.equals(entityName)) {
            submitDataOptimizeSumMap.put("btn", submitDataOptimizeMap);
        } else if (SETTINGENTITY_LI.equals(entityName)) {
            submitDataOptimizeSumMap.put("img", submitDataOptimizeMap);
        }
    }

    /**
     * Reports whether fieldNumber is in the saved list under the given key. If the key is "hide"
     * and absent, the "display" list is used and the result inverted, so a control missing from
     * display counts as hidden.
     */
    private boolean getBooleanValueFromSelectedMap(Map<String, Object> billInfoSelectedMap, String billInfoSelectedKey, String fieldNumber) {
        if (null == billInfoSelectedMap || billInfoSelectedMap.isEmpty()) {
            return false;
        }

        Object billInfoSelectedObj = billInfoSelectedMap.get(billInfoSelectedKey);
        if (null == billInfoSelectedObj && "hide".equals(billInfoSelectedKey)) {
            billInfoSelectedKey = DISPLAY;
            billInfoSelectedObj = billInfoSelectedMap.get(billInfoSelectedKey);
        }

        if (!(billInfoSelectedObj instanceof Map)) {
            return false;
        }

        Object fieldNumberObj = ((Map<String, Object>) billInfoSelectedObj).get(FIELDNUMBER);
        if (null != fieldNumberObj) {
            // Word boundaries require the number to be bounded by non-word characters such as
            // commas, dots or the string ends: "amount" is found in "entryentity.qty,amount", but
            // "amoun" is not, because "t" follows it.
            Pattern pattern = Pattern.compile("\\b" + fieldNumber + "\\b"); //精确匹配
            Matcher matcher = pattern.matcher(fieldNumberObj.toString());
            boolean exist = matcher.find();
            return DISPLAY.equals(billInfoSelectedKey) ? !exist : exist;
        } else {
            return false;
        }

    }

}
