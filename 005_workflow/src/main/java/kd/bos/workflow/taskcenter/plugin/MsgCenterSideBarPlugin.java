/*
 * Handles home-page sidebar clicks, and reacts only when the active application tab shows the
 * "wf_msg_center" form and the click's controlKey is "pageTeamWork". showTeamWork then inspects
 * the page open in the inner sub-tab and collects its form id, record id, display name, bill
 * number, creator, creation time and the current user's profile into one map. It also builds an
 * authCode string from those values. The map is sent to the client as a "showTeamWork" action
 * aimed at that page. When a bill record loads, its share parameters are also cached as JSON under
 * TO_SHARE_FORM in this plugin's page cache.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.pluginnew.HomePageSideBarPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.svc.control.events.HomePageSideBarEvent;

import org.apache.commons.lang.time.DateFormatUtils;

public class MsgCenterSideBarPlugin extends HomePageSideBarPlugin {

	private static final String ENTITY_NUMBER = "entityNumber";
	public static final String SHOW_TEAM_WORK = "showTeamWork";
	public static final String PICTUREFIELD = "picturefield";
	public static final String PAGE_ID = "pageId";
	public static final String BILL_NAME = "billName";
	public static final String USERNAME = "username";
	
	public static final String TO_SHARE_FORM = "toShareForm";
	
	public static final String SHARE_FORM_ID = "shareFormId";
	public static final String SHARE_PK_ID = "sharePkId";
	public static final String SHARE_BILL_NAME = "shareBillName";
	
	public static final String APPMIANTAB = "appmiantab";
	public static final String SUBMAINTAB = "_submaintab_";

	private Log logger = LogFactory.getLog(MsgCenterSideBarPlugin.class);

	@Override
	public void homePageSideBarclick(HomePageSideBarEvent evt) {
		logger.info("MsgCenterSideBarPlugin_2: into homePageSideBarclick");
		// evt is already typed as HomePageSideBarEvent, so this check only rejects a null event.
		if (!(evt instanceof HomePageSideBarEvent)) {
			return;
		}

		IFormView currentAppView = this.getCurrentAppView();
		if (currentAppView == null) {
			return;
		}

		HomePageSideBarEvent event = evt;
		Map<String, Object> paramsMap = event.getArgs();

		// Null args or any other application form end the click silently.
		if (null != paramsMap && "wf_msg_center".equals(currentAppView.getEntityId())) {
			logger.info("MsgCenterSideBarPlugin_4: into condition");
			Object controlKey = paramsMap.get("controlKey");

			if ("pageTeamWork".equals(controlKey)) {
				showTeamWork();
			}
		}
	}

	private void showTeamWork() {
		IFormView appView = getCurrentAppView();
		logger.info("MsgCenterSideBarPlugin_5: showTeamWork"+appView);
		if (appView == null) {
			return;
		}
		// If the sub-tab control is absent, parseResult stays empty and the action is still sent,
		// using this view's own page id.
		Tab apptabs = appView.getControl(SUBMAINTAB);
		Map<String, Object> parseResult = new HashMap<>(8);
		IFormView currentView = null;

		if (apptabs != null) {
			String billFormId = null;
			String currentTab = apptabs.getCurrentTab();
			String bizDataId = null;
			String appId = System.getProperty("YZJAppID");
			String domainUrl = UrlService.getDomainContextUrl();
			// The trailing slash is dropped so that appending "/index.html" to build billLink does
			// not give a double slash; "ctx/" becomes "ctx".
			if (StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")) {
				domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
			}
			StringBuilder authCode = new StringBuilder();
			// On the main tab no record is involved, so bizDataId stays null and later falls back
			// to the tab key combined with the data center id.
			if (APPMIANTAB.equals(currentTab)) {
				billFormId = APPMIANTAB;
			} else {
				currentView = this.getView().getViewNoPlugin(currentTab);
				if (currentView == null) {
					return;
				}
				logger.info("showTeamWork1:"+currentView.getPageCache().toString());
				logger.info("showTeamWork2"+currentView.getFormShowParameter().getCustomParams().toString());
				// List views give only a form id and no record id, so no bill link or record
				// details are produced.
				if (currentView instanceof ListView) {
					billFormId = ((ListView) currentView).getBillFormId();
				} else {
					billFormId = getBillFormIdFromView(currentView);
					// The record id is looked up first in the page cache under "businesskey", then
					// in the custom param "pkId".
					Object pkId = currentView.getPageCache().get("businesskey");
					if (kd.bos.dataentity.utils.StringUtils.isBlank(pkId)) {
						pkId = currentView.getFormShowParameter().getCustomParam("pkId");
					}
					MainEntityType mainEntityType = null;
					// A metadata failure is only logged, so BILL_NAME may be missing from the
					// result.
					try {
						mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
						if (mainEntityType != null && mainEntityType.getDisplayName() != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())) {
							parseResult.put(BILL_NAME, mainEntityType.getDisplayName().getLocaleValue());
						}
					} catch (Exception e) {
						logger.info("MessageCenterPlugin_showTeamWork : mainEntityType is null");
					}
					// A null or "0" id, or a blank form id, means there is no single bill to
					// describe, and only the generic values below are filled.
					if ((null == pkId || "0".equals(pkId)) || kd.bos.dataentity.utils.StringUtils.isBlank(billFormId)) {
						// 非单据列表
					} else {
						bizDataId = String.valueOf(pkId);
						// authCode is built in a fixed order: record id, then creation time in
						// milliseconds, then creator masterid. For example, id "100" and time 5000
						// give "1005000" before the masterid is appended.
						authCode.append(bizDataId);
						DynamicObject obj = null;
						try {
							obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
						} catch (Exception e) {
							logger.info("MessageCenterPlugin_showTeamWork : DynamicObject is null");
						}
						if (obj != null) {
							// 注入单据编号
							String billno = null;
							DynamicPropertyCollection property = obj.getDataEntityType().getProperties();
							Date createTime = null;
							// Each field is read in its own try, so a form without createtime or
							// creator loses only that piece.
							try {
								createTime = obj.getDate("createtime");
							} catch (Exception e) {
								logger.info("MessageCenterPlugin_showTeamWork : createtime is null");
							}
							DynamicObject creator = null;
							try{
								creator = obj.getDynamicObject("creator");
							}catch(Exception e){
								logger.info("MessageCenterPlugin_showTeamWork : creator is null");
							}
							if (property.containsKey("billno")) {
								billno = obj.getString("billno");
							}
							if (createTime != null) {
								authCode.append(createTime.getTime());
								// For example, a creation time of 14:05:09 on 3 March 2021 gives
								// createDate "20210303" and createTime "140509".
								parseResult.put("createDate", DateFormatUtils.format(createTime, "yyyyMMdd"));
								parseResult.put("createTime", DateFormatUtils.format(createTime, "HHmmss"));
							}
							if (creator != null) {
								authCode.append(creator.get("masterid"));
								parseResult.put("creatorId", creator.get("masterid"));
								// The creator's zh_CN name is stored under USERNAME here, but it
								// is overwritten by the current user's name further down when user
								// info is found.
								OrmLocaleValue nameLocalVal = (OrmLocaleValue) creator.get("name");
								String name = nameLocalVal.get("zh_CN");
								parseResult.put(USERNAME, name);
								parseResult.put("creatorName", name);
							}

							if (StringUtils.isNotEmpty(billno)) {
								// The bill number is appended after a dash, so name "Order" and
								// billno "A01" give "Order-A01".
								parseResult.put(BILL_NAME, parseResult.get(BILL_NAME) + "-" + billno);
							}
							
							// 转发用的参数，缓存住
							Map<String, Object> data = new HashMap<>(16);
							data.put("sharePkId", bizDataId);
							data.put("shareFormId", billFormId);
							data.put("shareBillName", parseResult.get(BILL_NAME));
							// This JSON is cached only when the record actually loaded, so
							// forwarding parameters exist only for real bills.
							this.getPageCache().put(TO_SHARE_FORM, SerializationUtils.toJsonString(data));
						}
						// The link is built whenever a valid id and form id exist, even if loading
						// the record failed.
						parseResult.put("billLink", domainUrl + "/index.html?pkId=" + bizDataId + "&formId=" + billFormId + "&appId=" + appId);
					}
				}
				// For list views this is skipped; it covers forms whose id could not be found in
				// params or cache.
				if (billFormId == null) {
					billFormId = currentView.getFormShowParameter().getFormId();
				}
			}

			String dataCenterId = RequestContext.get().getAccountId();
			List<Long> userIds = new ArrayList<>(1);
			// The context user id must be numeric, or parseLong throws.
			userIds.add(Long.parseLong(RequestContext.get().getUserId()));
			List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds,
					new String[] { "id", "eid", USERNAME, PICTUREFIELD, "name" }, null);

			// Without a record id, the form id stands in as bizDataId, and the form id plus data
			// center id are appended to authCode.
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizDataId) || "0".equals(bizDataId)) {
				bizDataId = billFormId;
				StringBuilder temp = new StringBuilder(bizDataId).append(dataCenterId);
				authCode.append(temp);
			}

			parseResult.put("bizDataId", bizDataId);
			parseResult.put("dataCenterId", dataCenterId);
			parseResult.put("oid", RequestContext.get().getUserOpenId());
			parseResult.put("appId", appId);

			if (null != userInfoList && !userInfoList.isEmpty()) {
				// Only the first returned user is used. The avatar is looked up by the same id,
				// and an empty string is used when no avatar map comes back.
				parseResult.put("userId", userInfoList.get(0).get("id"));
				parseResult.put("eid", userInfoList.get(0).get("eid"));
				OrmLocaleValue nameLocalVal = (OrmLocaleValue) userInfoList.get(0).get("name");
				String name = nameLocalVal.get("zh_CN");
				parseResult.put(USERNAME, name);
				Map<Long, String> photoUrlMap = UserServiceHelper.getUserAvatarPath(userIds, true);
				if (photoUrlMap != null) {
					parseResult.put(PICTUREFIELD, photoUrlMap.get(userIds.get(0)));
				} else {
					parseResult.put(PICTUREFIELD, "");
				}
			}
			// The StringBuilder itself is placed in the map, not a String copy.
			parseResult.put("authCode", authCode);
		}

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> params = new HashMap<>();
		// The action targets the sub-tab's page when one was resolved, otherwise this view's page,
		// for example on the main tab.
		params.put(PAGE_ID, currentView == null ? this.getView().getPageId() : currentView.getPageId());
		params.put("data", parseResult);
		logger.info(params.toString());
		proxy.addAction(SHOW_TEAM_WORK, params);
	}

	/**
	 * Tries sources in priority order: custom param entityNumber, then the page-cache keys
	 * entityNumber, entitynumber, formkey and formKey, and finally the custom param formId, which
	 * may be null.
	 */
	private String getBillFormIdFromView(IFormView view) {
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(view.getFormShowParameter().getCustomParam(ENTITY_NUMBER))) {
			return (String) view.getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		} else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(view.getPageCache().get(ENTITY_NUMBER))) {
			return view.getPageCache().get(ENTITY_NUMBER);
		} else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(view.getPageCache().get("entitynumber"))) {
			return view.getPageCache().get("entitynumber");
		} else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(view.getPageCache().get("formkey"))) {
			return view.getPageCache().get("formkey");
		} else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(view.getPageCache().get("formKey"))) {
			return view.getPageCache().get("formKey");
		}
		return (String) view.getFormShowParameter().getCustomParams().get("formId");
	}

	/**
	 * 获取当前应用视图
	 */
	private IFormView getCurrentAppView() {
		// The "tabap" control selects the current application tab, and its view is fetched without
		// plugins; the result is null if no such view exists.
		Tab appTab = this.getView().getControl("tabap");
		String currentTab = appTab.getCurrentTab();
		IFormView view = this.getView().getViewNoPlugin(currentTab);
		if (view != null) {
			logger.info("MsgCenterSideBarPlugin_view1:" + view.getEntityId());
		}
		return view;
	}

}
