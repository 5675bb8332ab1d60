/*
 * Turns a list of bill relations into a BillRelationGraphData that holds a BPMN model of cards and
 * flows, centred on a fixed page. getBillRelationModel runs the stages in a fixed order. A
 * breadth-first walk creates an element and incoming flows per relation and notes bills reached
 * from several sources. Same-entity nodes in one layer are then merged into stacked nodes.
 * Coordinates are computed top-down, then corrected for multi-source bills and for parents over
 * their leaves, and finally icons and card data are attached. The relation objects, relMap and the
 * model's location map are shared and mutated by every stage, and axis-specific geometry comes
 * from subclasses through the abstract methods, including a cross-axis cursor read and written via
 * getCrossAxisLocation and setCrossAxisLocation.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillCardData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * 单据关联关系图渲染
 */
public abstract class AbstractBillRelationGraphRender implements IBillRelationGraphRender {

    /**
     * Shape key set on a flow's icon when the source relation's status is "complete".
     */
    private static final String FLOW_TIPS_COMPLETEICON = "ierp.billrelation.IconComplete";

    /**
     * Shape key set on a flow's icon for every other status.
     */
    private static final String FLOW_TIPS_UNDERWAYICON = "ierp.billrelation.IconUnderway";

    /**
     * Shape key of the marker placed on plain cards whose business key matches the one passed to
     * getBillRelationModel.
     */
    private static final String CURRENTNODE_SIGN_ICON = "ierp.billrelation.Location";

    /**
     * Default gap between sibling cards on the cross axis; calculateChildrenLocation and
     * getNodeCrossAxisWholeWidth both read it through getSpace, so overriding getSpace changes
     * placement and width measurement together.
     */
    protected static final int DEFAULT_SPACE = 20;

    /**
     * Logger named after the concrete subclass, since getClass is evaluated per instance.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Card x derived from the parent's x through getLocationX at the start of
     * calculateChildrenLocation; the centre child of an odd-sized group is placed exactly here. It
     * is overwritten for every parent, so it only holds the value for the group being placed.
     */
    protected int locX;

    /**
     * Card y derived the same way through getLocationY; overwritten per parent like locX.
     */
    protected int locY;

    /**
     * Minimum size for stacking: a layer with fewer nodes is skipped, and an entity (or a bill
     * type, when enabled) needs at least this many nodes in one layer to be merged into a stacked
     * card.
     */
    protected int stackLimit;

    /**
     * When true, same-entity nodes are split by bill type before stacking, and each stack takes
     * the bill type's layout and name.
     */
    protected boolean enableBillType;

    public AbstractBillRelationGraphRender(int stackLimit, boolean enableBillType) {
        this.stackLimit = stackLimit;
        this.enableBillType = enableBillType;
    }

    @Override
    public BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String businessKey,
                                                      String appId) {
        // An empty list yields null rather than an empty graph, so callers must check the result.
        if (relations.isEmpty()) {
            return null;
        }
        BillRelationGraphData graphData = new BillRelationGraphData();
        // Every card, stacked card and flow created later goes into this model's main process, and
        // its location map receives all coordinates.
        BpmnModel bpmnModel = BizFlowGraphUtil.createBpmnModel(ModelType.BizFlow.name(),
                "bill_circulaterelation");
        graphData.setBpmnModel(bpmnModel);

        // With several relations the root is a virtual node that has no element in the process;
        // root placement shifts around it.
        BillRelation root = createRoot(relations);
        Queue<BillRelation> queue = new LinkedList<BillRelation>();
        queue.offer(root);
        Map<String, BillRelation> relMap = new HashMap<String, BillRelation>();
        // Collects business keys of bills that have more than one source; stacking adds to and
        // removes from it, and recalculateLocations consumes it.
        Set<String> recalculates = new HashSet<String>();
        // The queue starts with only the root; element ids follow poll order, and a target still
        // waiting in the queue is treated as joined.
        initRelationAndModel(bpmnModel, queue, relMap, recalculates);

        // 叠加优化处理
        mergeRelationForStacking(bpmnModel, root, relMap, recalculates);

        // Placement happens after stacking, so the graph size measured from the root reflects
        // stacked nodes rather than the bills they replaced.
        setRootLocation(root);

        // 计算单据坐标位置
        Set<String> calculated = new HashSet<String>();
        // The calculated set keeps a bill reached through several parents at the first position it
        // was given.
        calculateLocation(bpmnModel, root, calculated);

        // 对于同一单据做二次计算
        recalculateLocations(bpmnModel, relMap, recalculates);

        // Runs after the multi-source correction, so parents are adjusted against leaf positions
        // that correction left; the root passes sibling size 0 and is never moved itself.
        translationTree(root, bpmnModel.getLocationMap(), 0);
        // Plugins are looked up once per entity number and shared by the icon step and the
        // card-data step.
        Map<String, BillCardPlugin> pluginMap = getBillCardPlugin(relMap);
        addIconToElement(bpmnModel, relMap, pluginMap, businessKey);

        // Card contents are loaded last, once every stacked node is in relMap, so one bulk fetch
        // covers plain and stacked cards.
        setCardCustomData(graphData, relMap, pluginMap, appId);

        return graphData;
    }

    /**
     * Works on the leaves of node's subtree in target order. Roots, virtual nodes and only
     * children are not moved themselves. Any other node with at least two leaves is shifted,
     * together with its whole subtree, by a distance derived from its offset to the middle of its
     * first and last leaf, and then its children are handled the same way with their sibling
     * count.
     */
    protected void translationTree(BillRelation node, Map<String, GraphicInfo> locationMap, int siblingSize) {
        List<BillRelation> children = getLeafChildren(node);
        int size = children.size();
        // Fewer than two leaves gives nothing to spread, so neither this node nor its descendants
        // are processed further.
        if (size < 2) {
            return;
        }
        if (node.isRoot() || node.isVirtual() || siblingSize < 2) {
            translationChildrenTree(node, locationMap);
            return;
        }
        // 取首尾两个叶子节点
        BillRelation head = children.get(0);
        BillRelation tail = children.get(size - 1);
        // 这里使用垂直轴线位置
        int min = getNodeCrossAxisLocation(head);
        int max = getNodeCrossAxisLocation(tail);
        // E.g. leaves at 100 and 500 give a middle of 300; a node at 340 then starts with distance
        // 40.
        int middleLocation = min + (max - min) / 2;

        int nodeWidth = getNodeCrossAxisWidth(node);
        int wholeWidth = getNodeCrossAxisWholeWidth(node);
        int location = getNodeCrossAxisLocation(node);
        int distance = location - middleLocation;

        if (distance == 0) {
            translationChildrenTree(node, locationMap);
            return;
        } else {
            // Span from the first leaf's start to the last leaf's end, compared with the subtree's
            // whole width; half the difference comes off the distance. With nodeWidth 216 and
            // leaves at 100 and 500 the span is 616, and a whole width of 656 takes 20 off,
            // leaving 20.
            int width = max + nodeWidth - min;
            width = Math.abs(wholeWidth - width);
            distance = distance - width / 2;
            // 把当前节点移动两侧叶子节点的中间
            translationLocation(node, distance, locationMap);
        }

        // Children are processed after this node's move, so their positions already include it.
        translationChildrenTree(node, locationMap);
    }

    /**
     * Passes the number of targets as siblingSize, so a node that is its parent's only target
     * keeps its position and only its own children are considered.
     */
    private void translationChildrenTree(BillRelation node, Map<String, GraphicInfo> locationMap) {
        List<BillRelation> targets = node.getTargets();
        int size = targets.size();
        BillRelation target;
        for (int i = 0; i < size; i++) {
            target = targets.get(i);
            translationTree(target, locationMap, size);
        }
    }

    /**
     * Collects leaves depth-first in target order, so the first and last entries are the outermost
     * leaves; shadow targets and everything below them are skipped. An empty target list is
     * returned as is.
     */
    protected List<BillRelation> getLeafChildren(BillRelation node) {
        List<BillRelation> targets = node.getTargets();
        if (targets.isEmpty()) {
            return targets;
        }
        List<BillRelation> leaves = new ArrayList<BillRelation>();
        for (BillRelation target : targets) {
            if (target.isShadow()) {
                continue;
            }
            if (target.getTargets().isEmpty()) {
                leaves.add(target);
            } else {
                leaves.addAll(getLeafChildren(target));
            }
        }
        return leaves;
    }

    /**
     * 获取根节点，可能存在多个起点，以虚拟节点做头结点
     * 
     * @param relations
     * @return
     */
    protected BillRelation createRoot(List<BillRelation> relations) {
        // A single relation becomes the root itself; several get a virtual parent and are each
        // flagged as roots, which makes translationTree leave their own positions alone.
        BillRelation root = null;
        if (relations.size() == 1) {
            root = relations.get(0);
            root.setRoot(true);
        } else {
            // 可能存在多个起点，以虚拟节点做头结点
            root = createVirtualRoot(relations);
            for (BillRelation relation : relations) {
                relation.setRoot(true);
            }
        }
        return root;
    }

    protected void setRootLocation(BillRelation root) {
        // 根据是否虚拟头结点分别设置起点的位置坐标，页面大小取826*1169
        int width = getGraphWidth(root);
        int height = getGraphHeight(root);
        root.setX(getRootLocationX(root, width, 826));
        root.setY(getRootLocationY(root, height, 1169));
    }

    protected int getRootLocationX(BillRelation root, int width, int pageWidth) {
        // A 600-wide graph on an 826 page starts at 113. A virtual root, which is never added to
        // the process, is moved back by one card width (216, as in createGraphicInfo) plus the
        // node spacing.
        int location = (pageWidth - width) / 2;
        // 存在虚拟节点时，加上虚拟节点的宽度及最小间距向左调整
        if (root.isVirtual()) {
            location -= (216 + getNodeSpacing());
        }
        return location;
    }

    protected int getRootLocationY(BillRelation root, int height, int pageHeight) {
        // A 700-high graph on a 1169 page starts at 234, from integer division of 469. A virtual
        // root is moved up by the card height 132 plus the node spacing.
        int location = (pageHeight - height) / 2;
        // 存在虚拟节点时，加上虚拟节点的高度及最小间距向上调整
        if (root.isVirtual()) {
            location -= (132 + getNodeSpacing());
        }
        return location;
    }

    /**
     * 获取虚拟的头结点
     * 
     * @param relations
     * @return
     */
    protected BillRelation createVirtualRoot(List<BillRelation> relations) {
        // The virtual node takes the given list as its targets, and its fixed business key "000"
        // is the key under which initRelationAndModel stores it in relMap.
        BillRelation root = new BillRelation();
        root.setVirtual(true);
        root.setBusinessKey("000");
        root.setTargets(relations);
        return root;
    }

    /**
     * 
     * @param bpmnModel
     * @param queue
     * @param relMap
     * @param recalculates 需要后续二次计算的业务数据主键
     */
    protected void initRelationAndModel(BpmnModel bpmnModel, Queue<BillRelation> queue,
                                        Map<String, BillRelation> relMap, Set<String> recalculates) {
        // Breadth-first walk. Each poll creates a new element whose id combines the process number
        // with a running index, even when an equal bill was seen before, while relMap keeps only
        // the first relation per business key.
        BillRelation current;
        int index = 1;
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        String procNumber = process.getNumber();
        FlowElement element;
        List<BillRelation> targets, sources;
        BillRelation source, target, tgt;
        String stencilType = "billCard";
        FlowElement parent;
        SequenceFlow flow;
        BillRelation relation;
        // 记录待合并处理的关联关系
        Map<String, List<String>> joinRelation = new HashMap<String, List<String>>(16);
        while (!queue.isEmpty()) {
            current = queue.poll();
            relation = relMap.get(current.getBusinessKey());
            if (relation == null) {
                relMap.put(current.getBusinessKey(), current);
            }
            element = BizFlowGraphUtil.createFlowElement(bpmnModel, stencilType,
                    BizFlowGraphUtil.createElementId(procNumber, stencilType, index));
            current.setSelf(element);
            // The virtual root still receives an element and an id but is never added to the
            // process.
            if (!current.isVirtual()) {
                process.addFlowElement(element);
            }
            // 处理来源关系
            sources = current.getSources();
            if (!sources.isEmpty()) {
                // Only the first source is checked: children of the virtual root have it as first
                // source and get no incoming flow.
                if (!sources.get(0).isVirtual()) {
                    for (BillRelation s : sources) {
                        parent = s.getSelf();
                        flow = createSequenceFlow(bpmnModel, parent, element);
                        BizFlowGraphUtil.addFlowInProcessAndConnect(process, s, flow, current);
                    }
                }
            }
            // 增加合并时来源
            List<String> sourceBusKeys = joinRelation.get(current.getBusinessKey());
            // Joined bill: each recorded source is appended to this node's sources, its own entry
            // for this bill (found by equals) becomes a shadow sharing this node's element and
            // source list, and a flow from that source to this node is added. getLeafChildren
            // skips shadows, so the bill is not counted twice as a leaf.
            if (sourceBusKeys != null) {
                for (String busKey : sourceBusKeys) {
                    source = relMap.get(busKey);
                    sources.add(source);
                }
                for (String busKey : sourceBusKeys) {
                    source = relMap.get(busKey);
                    List<BillRelation> tgts = source.getTargets();
                    int idx = tgts.indexOf(current);
                    if (idx > -1) {
                        tgt = tgts.get(idx);
                        tgt.setShadow(true);
                        tgt.setSelf(element);
                        tgt.setSources(sources);
                    }
                    flow = createSequenceFlow(bpmnModel, source.getSelf(), current.getSelf());
                    BizFlowGraphUtil.addFlowInProcessAndConnect(process, source, flow, current);
                }
                // Removing the entry means a later arrival of the same key starts a fresh list.
                joinRelation.remove(current.getBusinessKey());
                reorderBeJoinedElements(current);
            }
            // 处理目标关系
            targets = current.getTargets();
            int size = targets.size();
            for (int i = 0; i < size; i++) {
                target = targets.get(i);
                // 记录相关联的单据，在根据连线计算坐标时用到
                target.getSources().add(current);
                // Only the queue is searched, through equals, so a target counts as joined only
                // while it is still waiting; the first source to reach it is the one that enqueued
                // it.
                if (!queue.contains(target)) {
                    queue.add(target);
                } else {
                    // 说明是多来源的单据
                    List<String> srcBusKeys = joinRelation.get(target.getBusinessKey());
                    if (srcBusKeys == null) {
                        // Recorded once, on the first join, for the location correction that
                        // follows layout.
                        recalculates.add(target.getBusinessKey());
                        joinRelation.put(target.getBusinessKey(), srcBusKeys = new ArrayList<String>());
                    }
                    srcBusKeys.add(current.getBusinessKey());
                }
            }
            // Keeps element ids unique across polls, the virtual root's included.
            index++;
        }
    }

    /**
     * 被合并单据的各来源单据均只来自同一上游单据时，将这些来源单据在上游单据的目标中相邻排列
     * 
     * @param joinRelation
     */
    private void reorderBeJoinedElements(BillRelation joinRelation) {
        // Applies only when the joined bill has at least two sources, the first of them has a
        // source, and every other one has exactly one source, equal to the first's first source.
        List<BillRelation> sources = joinRelation.getSources();
        int size = sources.size();
        if (size < 2) {
            return;
        }
        BillRelation first = sources.get(0);
        List<BillRelation> srcs = first.getSources();
        if (srcs.isEmpty()) {
            return;
        }
        BillRelation next = null, src = srcs.get(0);
        List<BillRelation> nextSrcs = null;
        for (int i = 1; i < size; i++) {
            next = sources.get(i);
            nextSrcs = next.getSources();
            if (nextSrcs == null || nextSrcs.size() != 1) {
                return;
            } else {
                if (!nextSrcs.get(0).equals(src)) {
                    return;
                }
            }
        }
        // Moves the other sources right after the first in the shared upstream's target list,
        // keeping their order: targets [A, X, B, Y, C] with sources A, B, C become [A, B, X, Y, C]
        // and then [A, B, C, X, Y], so calculateChildrenLocation places them side by side.
        List<BillRelation> targets = src.getTargets();
        int index = targets.indexOf(first);
        for (int i = 1; i < size; i++) {
            BillRelation relation = sources.get(i);
            targets.remove(relation);
            index++;
            targets.add(index, relation);
        }
    }

    /**
     * 设置单据卡片数据
     * 
     * @param current 当前节点
     * @param billInfo 单据数据
     */
    protected void setElementDatas(BillRelation current, CardBillInfo billInfo) {
        // Without permission the card gets only its title and the lock fields; otherwise the
        // identity fields are written, and name, department and status come from the card data
        // only when a bill object was loaded.
        DynamicObject dynamicObject = billInfo.getBill();
        Map<String, Object> datas = current.getSelf().getDatas();
        datas.put("title", current.getEntityName());// 卡片标题:单据名称
        if (!billInfo.isHasPermission()) {
            setPermissionProperties(datas);
        } else {
            datas.put("subtitle", current.getBillNo());
            datas.put("businessKey", current.getBusinessKey());
            datas.put("entityName", current.getEntityName());
            datas.put("entityNumber", current.getEntityNumber());
            datas.put("activityInstId", current.getActivityInstId());
            BillCardData cardData = current.getCardData();
            if (dynamicObject != null) {
                cardData.setBill(dynamicObject);
                setBillCardFieldValue(datas, cardData);
            }
        }
    }

    /**
     * 设置没查看权限时的卡片属性
     * 
     * @param datas
     */
    private void setPermissionProperties(Map<String, Object> datas) {
        // Locks the card and sets a tooltip loaded from the bos-wf-engine resource bundle.
        datas.put("lock", true);
        datas.put("lockTip", ResManager.loadKDString("无查看权限", "AbstractBillRelationGraphRender_2",
                "bos-wf-engine", new Object[0]));// 锁定提示，无查看权限
    }

    /**
     * Builds one card for a stacked node: members' bill info is looked up by business key, missing
     * entries are ignored, and only bills that are both permitted and loaded are added to the card
     * data.
     */
    protected void setStackedElementDatas(StackedBillRelation billRelation, Map<String, CardBillInfo> billMap,
                                          BillRelationGraphData graphData) {
        Map<String, Object> datas = billRelation.getSelf().getDatas();
        List<String> businessKeys = billRelation.getStackedBusKeys();
        datas.put("title", billRelation.getEntityName());// 卡片标题:单据名称
        boolean hasPermission = false;
        CardBillInfo info = null;
        StackedBillCardData cardData = billRelation.getCardData();
        for (String busKey : businessKeys) {
            info = billMap.get(busKey);
            if (info == null) {
                continue;
            }
            if (info.isHasPermission() && info.getBill() != null) {
                cardData.addBill(info.getBill());
            }
            // The card counts as viewable as soon as any member is permitted, even if that
            // member's bill was not loaded.
            if (!hasPermission) {
                hasPermission = info.isHasPermission();
            }
        }
        if (!hasPermission) {
            setPermissionProperties(datas);
        } else if (cardData.getCount() > 0) {
            // The count fills the %s of the localized template, e.g. 5 loaded bills give the text
            // with 5; the member keys are registered in graphData under the stacked element's
            // resource id.
            datas.put("subtitle",
                    String.format(ResManager.loadKDString("查看%s条单据", "AbstractBillRelationGraphRender_1",
                            "bos-wf-engine", new Object[0]), cardData.getCount()));
            datas.put("entityNumber", billRelation.getEntityNumber());
            datas.put("itemId", billRelation.getResourceId());
            graphData.getBusinessKeysMap().put(billRelation.getResourceId(), businessKeys);
            setBillCardFieldValue(datas, cardData);
        } else {
            // Permitted but nothing loaded: the card keeps only its title, is neither locked nor
            // filled, and a log line is written.
            logger.info(String.format("The card %s has no data and may have been deleted.", billRelation.getResourceId()));
        }
    }

    /**
     * Copies the three display fields from card data into the element's data map; used for plain
     * and stacked cards alike.
     */
    private void setBillCardFieldValue(Map<String, Object> datas, BillCardData cardData) {
        datas.put("name", cardData.getName());// 卡片名称
        datas.put("department", cardData.getDepartment());// 部门
        datas.put("status", cardData.getStatus());// 状态
    }

    /**
     * 优化叠加计算：<br/>
     * 同一层中同一单据的节点数达到叠加数时，合并为一个叠加节点。
     * 
     * @param bpmnModel
     * @param root
     * @param relMap
     * @param recalculates
     */
    protected void mergeRelationForStacking(BpmnModel bpmnModel, BillRelation root,
                                            Map<String, BillRelation> relMap, Set<String> recalculates) {
        // 分层
        List<Set<BillRelation>> layeredRelations = new ArrayList<Set<BillRelation>>(32);
        // Layers are built breadth-first from the root: each layer holds every target of the
        // previous one, deduplicated in first-seen order, so a node reachable at several depths
        // appears in each such layer.
        Set<BillRelation> firstLayer = new LinkedHashSet<BillRelation>();
        firstLayer.add(root);
        layeredRelations.add(firstLayer);
        Set<BillRelation> nextLayer = null;
        Set<BillRelation> lastLayer = firstLayer;
        // Stops at the first empty layer; all layers are computed before any stacking rewires the
        // graph.
        while (!(nextLayer = getNextLayerRelations(lastLayer)).isEmpty()) {
            layeredRelations.add(nextLayer);
            lastLayer = nextLayer;
        }
        // 优化单据关系
        Set<String> removeIds = new HashSet<String>(16);
        List<StackedBillRelation> stackedRelations = new ArrayList<StackedBillRelation>(16);
        List<BillRelation> rels;
        Map<String, List<BillRelation>> classified;
        String entityNumber;
        StackedBillRelation stacked;
        for (Set<BillRelation> relations : layeredRelations) {
            // A layer smaller than stackLimit cannot contain a qualifying group, so it is skipped
            // without grouping.
            if (relations.size() < stackLimit) {
                continue;
            }
            classified = new HashMap<String, List<BillRelation>>();
            // 按单据分类
            for (BillRelation relation : relations) {
                entityNumber = relation.getEntityNumber();
                // Nodes without an entity number are never stacked.
                if (entityNumber == null) {
                    continue;
                }
                rels = classified.get(entityNumber);
                if (rels == null) {
                    rels = new ArrayList<BillRelation>();
                    classified.put(entityNumber, rels);
                }
                rels.add(relation);
            }
            // 符合叠加数时合并
            for (Map.Entry<String, List<BillRelation>> entry : classified.entrySet()) {
                rels = entry.getValue();
                if (rels.size() < stackLimit) {
                    continue;
                }
                entityNumber = entry.getKey();
                // 启用单据类型时按单据类型分组叠加
                if (enableBillType) {
                    stackedRelations.addAll(createStackedElementByBillType(entityNumber, bpmnModel, removeIds, rels));
                    continue;
                }
                stacked = createStackedElement(bpmnModel, removeIds, rels);
                stackedRelations.add(stacked);
            }
        }
        // Merged bills leave relMap and recalculates by key, and each stack joins relMap under its
        // own business key; a stack with more than one source is queued for the multi-source
        // correction like any joined bill.
        for (String id : removeIds) {
            relMap.remove(id);
            recalculates.remove(id);
        }
        for (StackedBillRelation rel : stackedRelations) {
            relMap.put(rel.getBusinessKey(), rel);
            if (rel.getSources().size() > 1) {
                recalculates.add(rel.getBusinessKey());
            }
        }
    }

    /**
     * 获取下一层目标节点
     * 
     * @param lastLayerRelations
     * @return
     */
    private Set<BillRelation> getNextLayerRelations(Set<BillRelation> lastLayerRelations) {
        // Union of all targets of the given layer in first-seen order; shadows are included.
        Set<BillRelation> relations = new LinkedHashSet<BillRelation>(16);
        for (BillRelation relation : lastLayerRelations) {
            relations.addAll(relation.getTargets());
        }
        return relations;
    }

    /**
     * 按单据类型重新构建叠加节点，补充单据类型中相关信息
     * 
     * @param entityNumber
     * @param bpmnModel
     * @param removeIds
     * @param relations
     * @return
     */
    private List<StackedBillRelation> createStackedElementByBillType(String entityNumber, BpmnModel bpmnModel,
                                                                     Set<String> removeIds, List<BillRelation> relations) {
        List<StackedBillRelation> result = new ArrayList<StackedBillRelation>(16);
        // Lets the keys returned by bill-type grouping be mapped back to their relation objects.
        Map<String, BillRelation> relationMap = new HashMap<String, BillRelation>(relations.size());
        List<String> businessKeys = new ArrayList<String>(relations.size());
        for (BillRelation rel : relations) {
            businessKeys.add(rel.getBusinessKey());
            relationMap.put(rel.getBusinessKey(), rel);
        }
        Map<Long, List<String>> groupedBills = BizFlowGraphUtil.groupBillsByBillType(entityNumber, businessKeys);
        // If grouping yields nothing, all relations form one stack regardless of bill type.
        if (groupedBills == null || groupedBills.isEmpty()) {
            result.add(createStackedElement(bpmnModel, removeIds, relations));
            return result;
        }
        Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
        BillTypeInfo billType = null;
        StackedBillRelation stacked = null;
        for (Map.Entry<Long, List<String>> entry : groupedBills.entrySet()) {
            Long billTypeId = entry.getKey();
            billType = billTypeMap.get(billTypeId);
            List<String> busKeys = entry.getValue();
            // Bill-type groups below stackLimit stay as separate cards even though the entity as a
            // whole qualified; with limit 3, type groups of 3 and 2 stack the 3 and leave the 2.
            if (busKeys.size() < stackLimit) {
                continue;
            }
            // 构建分组单据数据集合
            List<BillRelation> rels = new ArrayList<BillRelation>(busKeys.size());
            for (String busKey : busKeys) {
                rels.add(relationMap.get(busKey));
            }
            stacked = createStackedElement(bpmnModel, removeIds, rels);
            // The stack shows the bill type's layout and name instead of the entity's.
            stacked.setLayoutFormId(billType.getLayout());
            stacked.setEntityName(billType.getName());
            result.add(stacked);
        }
        return result;
    }

    /**
     * 按单据分类连线，但同一类型的单据可能与不同上一节点相关联，因此分类后需重新连线
     * 
     * @param bpmnModel
     * @param removeIds
     * @param relations
     * @return
     */
    private StackedBillRelation createStackedElement(BpmnModel bpmnModel, Set<String> removeIds,
                                                     List<BillRelation> relations) {
        // Replaces the given relations by one stacked node: every member's flows and element leave
        // the process, its links to sources and targets are cut, and the distinct sources and
        // targets collected along the way are reconnected to the stacked node.
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        FlowNode stackedTask = BizFlowGraphUtil.createStackedTask(bpmnModel, "bill_circulaterelation");
        process.addFlowElement(stackedTask);
        // Holds the value returned by the first source disconnection; it is passed to
        // connectRelation and incremented once per reconnected source. With no sources it stays
        // -1, but the reconnect loop then does nothing.
        int index = -1;
        Set<BillRelation> sources = new HashSet<BillRelation>();
        Set<BillRelation> targets = new HashSet<BillRelation>();
        // 收集该分类下节点的上下游节点，叠加后需处理连线
        for (BillRelation relation : relations) {
            // The node's flows leave the process first: disconnectRelation takes them off its lists.
            for (SequenceFlow flow : relation.getSrcFlows()) {
                process.removeFlowElement(flow.getId());
            }
            for (SequenceFlow flow : relation.getTgtFlows()) {
                process.removeFlowElement(flow.getId());
            }
            // Iterating a copy keeps the loop independent of any change disconnectRelation makes
            // to the relation's lists.
            List<BillRelation> rels = new ArrayList<BillRelation>(relation.getSources().size());
            rels.addAll(relation.getSources());
            for (BillRelation source : rels) {
                sources.add(source);
                if (index == -1) {
                    index = BizFlowGraphUtil.disconnectRelation(relation, source, true);
                } else {
                    BizFlowGraphUtil.disconnectRelation(relation, source, true);
                }
            }
            rels = new ArrayList<BillRelation>(relation.getTargets().size());
            rels.addAll(relation.getTargets());
            for (BillRelation target : rels) {
                targets.add(target);
                BizFlowGraphUtil.disconnectRelation(relation, target, false);
            }
            // 移除该分类下的该节点，这些节点会被新建节点取代
            removeIds.add(relation.getBusinessKey());
            process.removeFlowElement(relation.getResourceId());
        }
        StackedBillRelation stacked = BizFlowGraphUtil.createStackedBillRelation(stackedTask, relations);
        SequenceFlow flow;
        // 重新连线
        for (BillRelation source : sources) {
            flow = createSequenceFlow(bpmnModel, source.getSelf(), stacked.getSelf());
            BizFlowGraphUtil.connectRelation(process, flow, stacked, source, index++, true);
        }
        for (BillRelation target : targets) {
            flow = createSequenceFlow(bpmnModel, stacked.getSelf(), target.getSelf());
            BizFlowGraphUtil.connectRelation(process, flow, stacked, target, false);
        }
        return stacked;
    }

    /**
     * Bills whose source sets, compared by business key, equal another's are dropped from the
     * correction and keep their computed positions; two bills fed by A and B would otherwise both
     * be sent to the same midpoint. The rest are corrected one at a time, sharing distanceMap and
     * newLocMap so that collisions between them can be undone.
     */
    protected void recalculateLocations(BpmnModel bpmnModel, Map<String, BillRelation> relMap,
                                        Set<String> recalculates) {
        Set<String> sameSrcKeys = new HashSet<String>(recalculates.size());
        BillRelation relation, another;
        for (String businessKey : recalculates) {
            if (sameSrcKeys.contains(businessKey)) {
                continue;
            }
            relation = relMap.get(businessKey);
            for (String key : recalculates) {
                if (businessKey.equals(key) || sameSrcKeys.contains(key)) {
                    continue;
                }
                another = relMap.get(key);
                if (hasSameSources(relation, another)) {
                    sameSrcKeys.add(key);
                    sameSrcKeys.add(businessKey);
                }
            }
        }
        recalculates.removeAll(sameSrcKeys);
        Map<String, Integer> distanceMap = new HashMap<String, Integer>(recalculates.size());
        Map<Integer, BillRelation> newLocMap = new HashMap<Integer, BillRelation>(recalculates.size());
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        for (String businessKey : recalculates) {
            relation = relMap.get(businessKey);
            recalculateLocation(locationMap, relation, distanceMap, newLocMap);
        }
    }

    /**
     * Needs equal sizes and every business key of the first list present in the second: sources
     * [A, B] and [B, A] match, [A, B] and [A, C] do not.
     */
    private boolean hasSameSources(BillRelation relation, BillRelation another) {
        List<BillRelation> srcs = relation.getSources();
        List<BillRelation> anosrcs = another.getSources();
        if (srcs.size() != anosrcs.size()) {
            return false;
        }
        Set<String> ids = new HashSet<String>(srcs.size());
        for (BillRelation src : srcs) {
            ids.add(src.getBusinessKey());
        }
        for (BillRelation rel : anosrcs) {
            ids.remove(rel.getBusinessKey());
        }
        return ids.isEmpty();
    }

    /**
     * 计算单据的坐标位置，先计算子节点的位置，再递归计算各子节点
     * 
     * @param bpmnModel
     * @param parent
     * @param calculated
     */
    protected void calculateLocation(BpmnModel bpmnModel, BillRelation parent, Set<String> calculated) {
        // The node's position is already set, the root's by setRootLocation and any other's by its
        // parent's calculateChildrenLocation, so children are placed before being recursed into.
        calculated.add(parent.getBusinessKey());
        addGraphicInfo(bpmnModel, parent);
        List<BillRelation> targets = parent.getTargets();
        if (targets.isEmpty()) {
            return;
        }
        // 计算子组
        calculateChildrenLocation(bpmnModel, parent, calculated);
        // 递归
        for (BillRelation target : targets) {
            // A target already handled from another parent keeps that position.
            if (calculated.contains(target.getBusinessKey())) {
                continue;
            }
            calculateLocation(bpmnModel, target, calculated);
        }
    }

    protected void addGraphicInfo(BpmnModel bpmnModel, BillRelation relation) {
        // Keyed by the element's resource id, the same id flows use as sourceRef and targetRef
        // when icons look up their locations.
        bpmnModel.addGraphicInfo(relation.getResourceId(), createGraphicInfo(relation.getX(), relation.getY()));
    }

    protected GraphicInfo createGraphicInfo(int x, int y) {
        // Every card uses a fixed 216 by 132 box, the same sizes getRootLocationX and
        // getRootLocationY subtract for a virtual root.
        GraphicInfo graphic = new GraphicInfo();
        graphic.setWidth(216);
        graphic.setHeight(132);
        graphic.setX(x);
        graphic.setY(y);
        return graphic;
    }

    /**
     * 计算子组坐标
     * 
     * @param bpmnModel
     * @param parent
     * @param calculated
     */
    protected void calculateChildrenLocation(BpmnModel bpmnModel, BillRelation parent, Set<String> calculated) {
        // Already placed targets are filtered out first, so size, odd and middle refer only to
        // children still to be laid out.
        List<BillRelation> tgts = parent.getTargets();
        List<BillRelation> targets = new ArrayList<BillRelation>(tgts.size());
        for (BillRelation relation : tgts) {
            if (calculated.contains(relation.getBusinessKey())) {
                continue;
            }
            targets.add(relation);
        }
        if (targets.isEmpty()) {
            return;
        }
        // 设定位置，从中心点开始，向两侧扩散
        int size = targets.size();
        boolean odd = (size % 2) != 0;
        // Five children: middle 2, index 2 is the centre card, 1 and 0 go left, 3 and 4 right.
        // Four children: middle 2, no centre card, 1 and 0 go left, 2 and 3 right.
        int middle = odd ? (size - 1) / 2 : size / 2;

        int x = parent.getX();
        int y = parent.getY();
        // 获取单据卡片显示位置
        locX = getLocationX(x);
        locY = getLocationY(y);
        BillRelation middleElement = null;
        BillRelation last = null;
        BillRelation target;
        int rightIndex = middle;
        if (odd) {
            // 奇数时，取中间的单据
            middleElement = targets.get(middle);
            middleElement.setX(locX);
            middleElement.setY(locY);
            last = middleElement;
            rightIndex = middle + 1;
            addGraphicInfo(bpmnModel, middleElement);
        }
        // A single child is the centre card, so nothing remains to place.
        if (size == 1) {
            return;
        }
        // Walks outward to the left, each card placed against the previous one through the
        // cross-axis cursor; this method resets the cursor only before the right side.
        for (int i = middle - 1; i >= 0; i--) {
            target = targets.get(i);
            // 左侧
            if (last != null) {
                // 上一个单据卡片的总宽度
                int lastNodeWholeWidth = Math.abs(getNodeCrossAxisWholeWidth(last));
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));
                // With cursor 0, gap 20 and leaf cards 216 wide: 0 - (216 - 216) / 2 - 20 - (216 +
                // 216) / 2 = -236, so the target spans -236 to -20 and ends 20 before the previous
                // card starts.
                int location = getCrossAxisLocation() - (lastNodeWholeWidth - getNodeCrossAxisWidth(last)) / 2
                        - getSpace() - (wholeWidth + getNodeCrossAxisWidth(target)) / 2;
                setNodeCrossAxisLocation(target, location);
            } else {
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));
                // Without a centre card the first left card is placed against the parent's middle:
                // with cursor 0, parent and leaf 216 wide and gap 20, 0 + 108 - 10 - 216 = -118,
                // ending at 98, 10 left of the parent's middle at 108.
                int location = getCrossAxisLocation() + getNodeCrossAxisWidth(parent) / 2 - getSpace() / 2
                        - (wholeWidth + getNodeCrossAxisWidth(target)) / 2;
                setNodeCrossAxisLocation(target, location);
            }
            setNodeMainAxisLocation(target, getMainAxisLocation());
            last = target;
            // Moves the cursor onto this card so the next one is placed against it.
            setCrossAxisLocation(getNodeCrossAxisLocation(target));
            addGraphicInfo(bpmnModel, target);
        }
        // 右侧
        last = middleElement;
        // The cursor is rebuilt from the parent's coordinates because the left loop moved it away.
        resetCrossAxisLocation(x, y);
        for (int i = rightIndex; i < size; i++) {
            target = targets.get(i);
            if (last != null) {
                int lastNodeWholeWidth = Math.abs(getNodeCrossAxisWholeWidth(last));
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));
                // Mirror of the left formula: cursor 0, leaves 216 wide and gap 20 give 0 + 216 +
                // 20 + 0 = 236, starting 20 after the previous card ends.
                int location = getCrossAxisLocation() + (lastNodeWholeWidth + getNodeCrossAxisWidth(last)) / 2
                        + getSpace() + (wholeWidth - getNodeCrossAxisWidth(target)) / 2;
                setNodeCrossAxisLocation(target, location);
            } else {
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));
                // First right card without a centre: 0 + 108 + 10 + 0 = 118, so the two innermost
                // cards leave a 20 gap around the parent's middle at 108.
                int location = getCrossAxisLocation() + getNodeCrossAxisWidth(parent) / 2
                        + getSpace() / 2 + (wholeWidth - getNodeCrossAxisWidth(target)) / 2;
                setNodeCrossAxisLocation(target, location);
            }
            setNodeMainAxisLocation(target, getMainAxisLocation());
            last = target;
            setCrossAxisLocation(getNodeCrossAxisLocation(target));
            addGraphicInfo(bpmnModel, target);
        }
    }

    /**
     * 对于有二个或多个来源单据的单据，根据所有来源单据的位置重新计算当前单据的位置
     * 
     * @param locationMap
     * @param relation
     * @param distanceMap
     * @param newLocMap
     */
    protected void recalculateLocation(Map<String, GraphicInfo> locationMap, BillRelation relation,
                                       Map<String, Integer> distanceMap, Map<Integer, BillRelation> newLocMap) {
        // Skipped with fewer than two sources or when any source also has other targets; only
        // bills whose sources all lead to them alone are moved.
        List<BillRelation> sources = relation.getSources();
        int size = sources.size();
        if (size < 2) {
            return;
        }
        for (BillRelation source : sources) {
            if (source.getTargets().size() > 1) {
                return;
            }
        }
        // Virtual sources take no part in the midpoint.
        List<Integer> locations = new ArrayList<Integer>(sources.size());
        for (BillRelation source : sources) {
            if (source.isVirtual()) {
                continue;
            }
            int location = getNodeCrossAxisLocation(source);
            locations.add(location);
        }
        Collections.sort(locations);
        int min = locations.get(0);
        int max = locations.get(locations.size() - 1);
        // Sources at 100 and 500 give 300; a bill at 250 gets distance 50 and moves, with its
        // subtree, to 300.
        int location = min + Math.abs(max - min) / 2;
        int distance = location - getNodeCrossAxisLocation(relation);
        int newLocation = getAfterMovementLocation(relation, distance);
        // newLocMap records which bill was moved to each position. If another already went there,
        // that one is moved back by its recorded distance and the slot gets a placeholder with no
        // business key; this bill stays, and any later bill aiming at a placeholder slot stays
        // too.
        BillRelation node = newLocMap.get(newLocation);
        if (node != null) {
            // 位置已标记为重叠时不再移动
            if (WfUtils.isEmpty(node.getBusinessKey())) {
                return;
            }
            Integer movedDistance = distanceMap.get(node.getBusinessKey());
            translationLocation(node, 0 - movedDistance, locationMap);
            newLocMap.put(newLocation, new BillRelation());
            return;
        }
        newLocMap.put(newLocation, relation);
        distanceMap.put(relation.getBusinessKey(), distance);
        translationLocation(relation, distance, locationMap);
    }

    /**
     * Shifts the node's cross-axis coordinate and its graphic info by distance, then does the same
     * for every target recursively, so whole subtrees move together.
     */
    protected void translationLocation(BillRelation node, int distance, Map<String, GraphicInfo> locationMap) {
        // Reads the graphic info written by calculateLocation, so this must only run after layout.
        GraphicInfo graphicInfo = locationMap.get(node.getResourceId());
        int newLocation = getAfterMovementLocation(node, distance);
        setNodeCrossAxisLocation(node, newLocation);
        setNodeCrossAxisGraphicInfo(graphicInfo, newLocation);
        List<BillRelation> targets = node.getTargets();
        for (BillRelation target : targets) {
            translationLocation(target, distance, locationMap);
        }
    }

    /**
     * 计算节点沿垂直轴线移动后的位置
     * 
     * @param node
     * @param distance
     * @return
     */
    protected int getAfterMovementLocation(BillRelation node, int distance) {
        // Plain addition: a node at 250 moved by 50 ends at 300.
        return getNodeCrossAxisLocation(node) + distance;
    }

    /**
     * 创建连线
     * 
     * @param bpmnModel
     * @param source
     * @param target
     * @return
     */
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        // Every flow in this class is created here, so a subclass can change flow creation in one
        // place.
        return BizFlowGraphUtil.createSequenceFlow(bpmnModel, source, target);
    }

    /**
     * A node with no targets from getNodeTargetsWithoutShadow counts its own card; otherwise the
     * sum of its children's whole widths plus one gap per neighbouring pair. Two 216-wide leaves
     * with gap 20 give 452, and a single child passes its width through unchanged even if the
     * parent's card is wider.
     */
    protected int getNodeCrossAxisWholeWidth(BillRelation node) {
        List<BillRelation> targets = BizFlowGraphUtil.getNodeTargetsWithoutShadow(node);
        int size = targets.size();
        if (size < 1) {
            return getNodeCrossAxisWidth(node);
        }
        int sum = 0;
        for (BillRelation target : targets) {
            sum += getNodeCrossAxisWholeWidth(target);
        }
        sum += (size - 1) * getSpace();
        return sum;
    }

    /**
     * 计算叶子节点个数，即无目标节点的元素计数
     * 
     * @param node
     * @return
     */
    protected int getLeafElements(BillRelation node, Set<String> counted) {
        // The counted set stops a non-leaf from being walked twice, but leaf targets are never
        // added to it, so a leaf reached from two parents is counted twice.
        int count = 0;
        if (counted.contains(node.getBusinessKey())) {
            return 0;
        } else {
            counted.add(node.getBusinessKey());
        }
        List<BillRelation> targets = node.getTargets();
        for (BillRelation target : targets) {
            if (target.getTargets().isEmpty()) {
                count++;
            } else {
                count += getLeafElements(target, counted);
            }
        }
        return count;
    }

    /**
     * Matches each relation's own business key rather than the map key; a blank key yields an
     * empty list.
     */
    protected List<BillRelation> getCurrentBillRelation(Map<String, BillRelation> relMap, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return new ArrayList<BillRelation>();
        }
        List<BillRelation> relations = new ArrayList<BillRelation>(16);
        BillRelation relation;
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            relation = entry.getValue();
            if (businessKey.equals(relation.getBusinessKey())) {
                relations.add(relation);
            }
        }
        return relations;
    }

    /**
     * Only the last outgoing flow of each node gets a status icon, read from its source's
     * relation; a flow whose source is not a node in relMap (a bill drawn again) gets none. The
     * current-bill marker goes on every plain card with the given business key; stacked cards
     * never get it.
     */
    protected void addIconToElement(BpmnModel bpmnModel, Map<String, BillRelation> relMap,
                                    Map<String, BillCardPlugin> pluginMap, String businessKey) {
        // Relations are re-indexed by element resource id because flows name their endpoints by
        // element id; stacked nodes are included under their stacked element.
        Map<String, BillRelation> nodeRelationMap = new HashMap<String, BillRelation>(relMap.size());
        BillRelation relation;
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            relation = entry.getValue();
            nodeRelationMap.put(relation.getResourceId(), relation);
        }
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        List<FlowNode> flowNodes = bpmnModel.getMainProcess().findFlowElementsOfType(FlowNode.class);
        for (FlowNode flowNode : flowNodes) {
            List<SequenceFlow> flows = flowNode.getOutgoingFlows();
            if (flows == null || flows.isEmpty()
                    || !nodeRelationMap.containsKey(flows.get(flows.size() - 1).getSourceRef())) {
                continue;
            }
            createSequenceFlowIcon(flows.get(flows.size() - 1), nodeRelationMap, locationMap, pluginMap);
        }
        // Stacked nodes may carry the same business key but are skipped below, so only plain cards
        // get the marker.
        List<BillRelation> currentRelations = getCurrentBillRelation(relMap, businessKey);
        for (BillRelation currentRelation : currentRelations) {
            if (currentRelation instanceof StackedBillRelation) {
                continue;
            }
            createCurrentNodeIcon(currentRelation.getSelf());
        }
    }

    /**
     * One lookup for the entity numbers of every node in relMap, stacked ones included; duplicates
     * collapse in the set.
     */
    protected Map<String, BillCardPlugin> getBillCardPlugin(Map<String, BillRelation> relMap) {
        Set<String> entityNumbers = new HashSet<String>(16);
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            entityNumbers.add(entry.getValue().getEntityNumber());
        }
        return BizFlowGraphUtil.getBillRelationCardPlugin(entityNumbers);
    }

    protected void createSequenceFlowIcon(SequenceFlow flow, Map<String, BillRelation> nodeRelationMap,
                                          Map<String, GraphicInfo> locationMap,
                                          Map<String, BillCardPlugin> pluginMap) {

        // A 24 by 24 icon whose data carries the source's status, entity number and business key,
        // plus the entity's push-status plugin when one is configured and valid.
        GraphIcon icon = new GraphIcon();
        icon.setHeight(24);
        icon.setWidth(24);
        BillRelation relation = nodeRelationMap.get(flow.getSourceRef());
        // 来源节点状态显示连线下推状态：complete 完成，其他为进行中
        icon.addIconData("type", relation.getStatus());
        icon.addIconData("entityNumber", relation.getEntityNumber());
        icon.addIconData("businessKey", relation.getBusinessKey());
        BillCardPlugin cardPlugin = pluginMap.get(relation.getEntityNumber());
        if (cardPlugin != null && ExternalInterfaceUtil.isValidValue(cardPlugin.getPushStatusPlugin())) {
            icon.addIconData("plugin", cardPlugin.getPushStatusPlugin());
        }
        // Only the exact status "complete" counts as finished; any other value, null included,
        // gets the in-progress shape and title.
        if ("complete".equals(relation.getStatus())) {
            // 下推已完成
            icon.setShape(FLOW_TIPS_COMPLETEICON);
            icon.addIconData("title",
                    ResManager.loadKDString("下推已完成", "AbstractBillRelationGraphRender_3",
                            "bos-wf-engine", new Object[0]));
        } else {
            icon.setShape(FLOW_TIPS_UNDERWAYICON);
            // 下推进行中
            icon.addIconData("title",
                    ResManager.loadKDString("下推进行中", "AbstractBillRelationGraphRender_4",
                            "bos-wf-engine", new Object[0]));
        }
        // 设置图片位置
        GraphicInfo source = locationMap.get(flow.getSourceRef());
        GraphicInfo target = locationMap.get(flow.getTargetRef());
        // How the icon sits between the source and target boxes is left to the subclass.
        createIconGraphicOffset(icon, source, target);
        flow.setIcon(icon);
    }

    private void createCurrentNodeIcon(FlowElement element) {
        GraphIcon icon = new GraphIcon();
        icon.setShape(CURRENTNODE_SIGN_ICON);
        icon.setHeight(32);
        icon.setWidth(32);
        // The offset is minus half the 32-pixel size on each axis.
        icon.setOffset(new GraphicOffset(-16, -16));
        element.setIcon(icon);
    }

    /**
     * Groups relations by entity number into plain and stacked lists for one bulk fetch, then
     * fills each card: plain ones use the result under their relMap key, stacked ones look up each
     * member key.
     */
    private void setCardCustomData(BillRelationGraphData graphData, Map<String, BillRelation> relMap,
                                   Map<String, BillCardPlugin> pluginMap, String appId) {
        List<BillRelation> cards = null;
        Collection<BillRelation> relations = relMap.values();
        Map<String, List<BillRelation>> billCardMap = new HashMap<String, List<BillRelation>>(16);
        Map<String, List<BillRelation>> stackedCardMap = new HashMap<String, List<BillRelation>>(16);
        String entityNumber;
        for (BillRelation relation : relations) {
            entityNumber = relation.getEntityNumber();
            if (relation instanceof StackedBillRelation) {
                cards = stackedCardMap.get(entityNumber);
                if (cards == null) {
                    cards = new ArrayList<BillRelation>();
                    stackedCardMap.put(entityNumber, cards);
                }
            } else {
                cards = billCardMap.get(entityNumber);
                if (cards == null) {
                    cards = new ArrayList<BillRelation>();
                    billCardMap.put(entityNumber, cards);
                }
            }
            cards.add(relation);
        }
        Map<String, CardBillInfo> billMap = BizFlowGraphUtil.getBillCardData(billCardMap, stackedCardMap, pluginMap,
                appId);
        String businessKey;
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            businessKey = entry.getKey();
            BillRelation relation = entry.getValue();
            if (relation instanceof StackedBillRelation) {
                setStackedElementDatas((StackedBillRelation)relation, billMap, graphData);
            } else {
                setElementDatas(relation, billMap.get(businessKey));
            }
        }
    }

    /**
     * 计算节点在主轴线方向的层级
     * 
     * @param node 节点
     * @param baseLevel
     * @return
     */
    protected int getNodeLevel(BillRelation node, int baseLevel) {
        // A leaf counts 1 and any other node adds baseLevel to its deepest child's level: with
        // baseLevel 1, A→B→C gives C 1, B 2, A 3. A virtual node sets baseLevel to 0 for itself
        // and passes 0 to all its descendants.
        List<BillRelation> targets = node.getTargets();
        if (targets.isEmpty()) {
            return 1;
        }
        if (node.isVirtual()) {
            baseLevel = 0;
        }
        int level = 1;
        for (BillRelation target : targets) {
            int childLevel = getNodeLevel(target, baseLevel);
            if (childLevel > level) {
                level = childLevel;
            }
        }
        return baseLevel + level;
    }

    /**
     * 计算节点在主轴线方向宽度
     * 
     * @param node
     * @return
     */
    protected int getNodeMainAxisWholeWidth(BillRelation node) {
        int level = getNodeLevel(node, 1);
        // Card length times levels plus one spacing between consecutive levels: 3 levels of cards
        // w long give 3w + 2 × spacing.
        return getNodeMainAxisWidth(node) * level + (level - 1) * getNodeSpacing();
    }

    /**
     * 获取图形宽度
     * 
     * @param root
     * @return
     */
    protected abstract int getGraphWidth(BillRelation root);

    /**
     * 获取图形高度
     * 
     * @param root
     * @return
     */
    protected abstract int getGraphHeight(BillRelation root);

    /**
     * 获取节点间距
     * 
     * @return
     */
    protected abstract int getNodeSpacing();

    /**
     * 创建图标偏移量
     * 
     * @param icon
     * @param source
     * @param target
     */
    protected abstract void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target);

    /**
     * 获取显示位置横坐标
     * 
     * @param x
     * @return
     */
    protected int getLocationX(int x) {
        // Identity hook; a subclass can override it to offset a child row from the parent's x.
        return x;
    }

    /**
     * 获取显示位置纵坐标
     * 
     * @param y
     * @return
     */
    protected int getLocationY(int y) {
        // Identity hook for y, the counterpart of getLocationX.
        return y;
    }

    /**
     * 重置垂直轴向位置
     * 
     * @param x
     * @param y
     */
    protected abstract void resetCrossAxisLocation(int x, int y);

    /**
     * 计算节点在垂直轴线方向的宽度，即节点自身的宽度
     * 
     * @param node
     * @return
     */
    protected abstract int getNodeCrossAxisWidth(BillRelation node);

    /**
     * 计算节点在主轴线方向的宽度
     * 
     * @param node
     * @return
     */
    protected abstract int getNodeMainAxisWidth(BillRelation node);

    /**
     * 获取当前垂直轴线位置
     * 
     * @return
     */
    protected abstract int getCrossAxisLocation();

    /**
     * 获取当前主轴线位置
     * 
     * @return
     */
    protected abstract int getMainAxisLocation();

    /**
     * 设置当前垂直轴线位置
     * 
     * @param location
     */
    protected abstract void setCrossAxisLocation(int location);

    /**
     * 设置节点在主轴线上的位置
     * 
     * @param node
     * @param location
     */
    protected abstract void setNodeMainAxisLocation(BillRelation node, int location);

    /**
     * 设置节点在垂直轴线上的位置
     * 
     * @param node
     * @param location
     */
    protected abstract void setNodeCrossAxisLocation(BillRelation node, int location);

    /**
     * 设置图形信息值
     * 
     * @param graphicInfo
     * @param location
     */
    protected abstract void setNodeCrossAxisGraphicInfo(GraphicInfo graphicInfo, int location);

    /**
     * 获取节点在垂直轴线上的位置
     * 
     * @param node
     * @return
     */
    protected abstract int getNodeCrossAxisLocation(BillRelation node);

    /**
     * 获取单据卡片之间的间距
     * 
     * @return
     */
    protected int getSpace() {
        // Sibling gap on the cross axis, separate from getNodeSpacing, which the root offsets and
        // getNodeMainAxisWholeWidth use.
        return DEFAULT_SPACE;
    }
}
