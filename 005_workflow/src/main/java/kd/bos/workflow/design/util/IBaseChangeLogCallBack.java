/*
 * A single callback that hands over the page's current model data as a JSONArray.
 */
package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;

/**
 * 基础资料变更日志回调：提供页面当前的数据，供记录变更前后内容
 */
public interface IBaseChangeLogCallBack {

	JSONArray getModelArray();
}
