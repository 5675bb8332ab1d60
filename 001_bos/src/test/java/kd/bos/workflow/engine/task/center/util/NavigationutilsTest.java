/*
 * Checks that Navigationutils.getNavigationNodes turns navigation entities into tree nodes. A
 * root's children are carried over with their counts, and parent ids become text. An entity whose
 * parent id is 1 comes back as a top-level node whose parent id is "message".
 */
package kd.bos.workflow.engine.task.center.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;

class NavigationutilsTest {

    /**
     * Builds an entity with a number derived from its id (id 10 gives "n10") and a single-language
     * name.
     */
    private static TaskCenterNavigationEntity node(long id, long parentId, String name, int count) {
        TaskCenterNavigationEntity entity = new TaskCenterNavigationEntityImpl();
        entity.setId(id);
        entity.setParentid(parentId);
        entity.setName(new LocaleString(name));
        entity.setNumber("n" + id);
        entity.setCount(count);
        return entity;
    }

    @Test
    void buildsTheTreeAndHangsFirstLevelMessageTypesUnderMessage() {
        TaskCenterNavigationEntity root = node(10, 0, "mine", 3);
        // The child is attached to the root's own children list, not put in the input list, so the
        // tree's second level comes from the entities themselves.
        root.getChildren().add(node(11, 10, "sub", 2));
        List<TaskCenterNavigationEntity> entities = new ArrayList<>();
        entities.add(root);
        entities.add(node(20, 1, "notice", 5));

        // Only the two top-level entities are passed in; the assertions expect them back in that
        // order.
        List<NavigationTreeNode> nodes = Navigationutils.getNavigationNodes(entities);

        assertEquals(2, nodes.size());
        // Numeric parent ids come back as strings: 0 becomes "0", and 10 becomes "10" for the
        // child.
        assertEquals("0", nodes.get(0).getParentid());
        assertEquals(1, nodes.get(0).getChildren().size());
        assertEquals("10", nodes.get(0).getChildren().get(0).getParentid());
        assertEquals(2, nodes.get(0).getChildren().get(0).getCount());
        // The entity with parent id 1 keeps its name, gets "message" as its parent and has no
        // children.
        assertEquals("message", nodes.get(1).getParentid());
        assertEquals("notice", nodes.get(1).getName());
        assertEquals(0, nodes.get(1).getChildren().size());
    }
}
