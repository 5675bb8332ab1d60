/*
 * Converts a list of task center navigation entities into a matching tree of NavigationTreeNode
 * objects for display. It copies each entity's fields as strings or plain values and recurses into
 * its children, so the output nests exactly as the input does.
 */
package kd.bos.workflow.engine.task.center.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;

public class Navigationutils {

	/**
	 * 递归构造导航类别树，父节点id为1的节点挂在"message"下
	 */
	public static List<NavigationTreeNode> getNavigationNodes(List<TaskCenterNavigationEntity> entityList){

        List<NavigationTreeNode> NavigationNodes = new ArrayList<NavigationTreeNode>();
        if (entityList != null ) {
            for (TaskCenterNavigationEntity entity : entityList) {
            	NavigationTreeNode node = new NavigationTreeNode();
                node.setId(entity.getId() + "");
                node.setName(entity.getName() != null ? entity.getName().getLocaleValue() : "");
                node.setNumber(entity.getNumber());
                // A parent id of 1 is replaced by the fixed id "message", so those categories hang
                // under that node; other ids are turned into strings, e.g. 42 becomes "42".
                node.setParentid(entity.getParentid() == 1 ? "message" : entity.getParentid() + "");
                node.setActivitstate(entity.getActivitstate());
                node.setTaskcenterruleid(entity.getTaskcenterruleid() + "");
                node.setCount(entity.getCount());
                node.setImgSrc(entity.getImgSrc());
                node.setHoverImgSrc(entity.getHoverImgSrc());
                node.setChildren(getNavigationNodes(entity.getChildren()));
                NavigationNodes.add(node);
            }
        }
        return NavigationNodes;
    }
	

	
}
