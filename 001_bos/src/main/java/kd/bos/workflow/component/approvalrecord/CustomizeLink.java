/*
 * A serializable bean of two unchecked strings, text and url; IApprovalRecordItem takes a list of
 * these through setLinks.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * 审批记录中的自定义链接：显示文本及打开的地址
 */
public class CustomizeLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;
	private String url;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
