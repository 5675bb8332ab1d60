/*
 * Serializable value object holding one summed count for a user, a data type and a bill type,
 * together with its id and last update time. The public constants give category codes, plus the
 * entity name msg_quantitysum and its field names. copy duplicates all six fields into a new
 * instance.
 */
package kd.bos.message.channel.model;

import java.io.Serializable;
import java.util.Date;

public class QuantitySummaryInfo implements Serializable {

	private static final long serialVersionUID = -4245036977358517385L;

	public final static String TOHANDLE = "tohandle";		// 待处理
	public final static String HANDLED = "handled";			// 已处理
	public final static String TOAPPLY = "toapply";			// 待申请
	public final static String APPLYED = "applyed";			// 已申请
	public final static String TRANSFER = "transfer";		// 转交
	public final static String DELEGATE = "delegate";		// 转委派
	public final static String CUSTOMFILE = "custom";		// 自定义
	public final static String MSG = "msg";					// 消息
	
	/**
	 * The entity name and the field names below match the properties userId, dataType, billType,
	 * quantitysum and updateDate; there is no constant for id.
	 */
	public final static String ENTITYNUMBER = "msg_quantitysum";
	
	public final static String USERID = "userid";
	
	public final static String DATATYPE = "datatype";
	
	public final static String BILLTYPE = "billtype";
	
	public final static String QUANTITYSUM = "quantitysum";
	
	public final static String UPDATEDATE = "updatedate";
	
	private Long id;
	
	private Long userId;
	
	private String dataType;
	
	private String billType;
	
	/**
	 * A primitive int, so an instance from the no-argument constructor reports 0 rather than null.
	 */
	private int quantitysum;
	
	private Date updateDate;
	
	public QuantitySummaryInfo() {
		
	}
	
	/**
	 * Leaves id and updateDate null.
	 */
	public QuantitySummaryInfo(Long userId, String dataType, String billType, int quantitysum) {
		this.userId = userId;
		this.dataType = dataType;
		this.billType = billType;
		this.quantitysum = quantitysum;
	}
	
	public QuantitySummaryInfo(Long id, Long userId, String dataType, String billType, int quantitysum, Date updateDate) {
		this.id = id;
		this.userId = userId;
		this.dataType = dataType;
		this.billType = billType;
		this.quantitysum = quantitysum;
		this.updateDate = updateDate;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public int getQuantitysum() {
		return quantitysum;
	}

	public void setQuantitysum(int quantitysum) {
		this.quantitysum = quantitysum;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public String toString() {
		// updateDate is left out of the text, so two records that differ only in update time print
		// the same.
		return "QuantitySummaryInfo [id=" + id + ", userId=" + userId + ", dataType=" + dataType + ", billType="
				+ billType + ", quantitysum=" + quantitysum + "]";
	}
	
	/**
	 * Copies field by field, and both instances hold the same Date object. Changing that date
	 * through one instance therefore changes it in the other.
	 */
	public QuantitySummaryInfo copy() {
		QuantitySummaryInfo quantitySummaryInfo = new QuantitySummaryInfo();
		quantitySummaryInfo.setId(getId());
		quantitySummaryInfo.setUserId(getUserId());
		quantitySummaryInfo.setDataType(getDataType());
		quantitySummaryInfo.setBillType(getBillType());
		quantitySummaryInfo.setQuantitysum(getQuantitysum());
		quantitySummaryInfo.setUpdateDate(getUpdateDate());
		return quantitySummaryInfo;
	}
	
}
