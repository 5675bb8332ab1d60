/*
 * Returns the BPMN JSON of a dynamic config scheme, localised to the language of the current
 * request. A default scheme's own resource already holds the full model and is returned as is. Any
 * other scheme's resource holds a patch, which is applied to its parent scheme's resource. An
 * optional state filter makes the command return null when the scheme's state differs.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

/**
 * @Description: 根据动配版本ID获取多语言Bpmn图元JSON字符串
 */
public class GetConfigSchemeBpmnJsonStringCmd implements Command<String>, Serializable {
	
	private static final long serialVersionUID = 1L;

	private Log log = LogFactory.getLog(getClass());
	
	private Long schemeId;
	private String state;
	
	public GetConfigSchemeBpmnJsonStringCmd(Long schemeId, String state) {
		this.schemeId = schemeId;
		this.state = state;
	}

	@Override
	public String execute(CommandContext commandContext) {
		DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(this.schemeId);
		// A null state skips this filter; otherwise the states must match exactly.
		if (this.state != null && !this.state.equals(scheme.getState())) {
			return null;
		}
		
		log.info(String.format("获取方案%s[%s]的资源！", scheme.getNumber(), scheme.getId()));
		
		String bpmnJsonString = null;
		// 方案为缺省方案时，不用处理补丁
		if(scheme.isAcquiescence()) {
			ResourceEntity resource = commandContext.getResourceEntityManager()
					.findById(scheme.getJsonResourceId());
			// The same request language is used for the base and for the patch, so both hold text
			// in one language.
			String lang = RequestContext.get().getLang().toString();
			bpmnJsonString = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
			return bpmnJsonString;
		}
		
		bpmnJsonString = getSchemeBpmnJsonString(commandContext, scheme);
		return bpmnJsonString;
	}
	
	private String getSchemeBpmnJsonString(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity patchResource = resourceManager.findById(scheme.getJsonResourceId());
		
		// Only the direct parent is used: its resource is read as the full base JSON, and no
		// further parents are looked up.
		DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager().findById(scheme.getParentSchemeId());
		ResourceEntity resource = resourceManager.findById(parentScheme.getJsonResourceId());
		
		try {
			String lang = RequestContext.get().getLang().toString();
			String sourceJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
			
			// An empty patch means no differences, and the parent's JSON is returned unchanged.
			if(BpmnModelUtil.isEmptyResource(patchResource.getData())) {
				log.info(String.format("方案%s[%s]没有差量!", scheme.getNumber(), scheme.getId()));
				return sourceJson;
			}
			
			String content = ExtractMultiLanguageWordsUtil.getMultiLanguagePatchResourceData(patchResource, lang);
			
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode source = objectMapper.readTree(sourceJson);
			log.info(String.format("方案%s[%s]合并差量: %s", scheme.getNumber(), scheme.getId(), content));
			// Jackson parses the base into a tree, and the patch text is applied to that tree to
			// give the merged model.
			JsonNode target = BpmnDiffUtil.applyPatch(source, content);
			log.info(String.format("方案[%s]合并后的JSON: %s", scheme.getId(), target));
			return target.toString();
		} 
		catch (IOException e) {
			log.error(String.format("Json Resource转BpmnModel失败！原因：%s", 
					WfUtils.getExceptionStacktrace(e)));
			throw new KDBizException(String.format(ResManager.loadKDString("获取方案%1$s[%2$s]的资源出错, 原因: %3$s","GetConfigSchemeBpmnJsonStringCmd_1","bos-wf-engine"), scheme.getNumber(), scheme.getId(), e.getMessage()));
		}
	}


}
