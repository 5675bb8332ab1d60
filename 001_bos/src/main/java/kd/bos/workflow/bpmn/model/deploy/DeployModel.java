/*
 * Collects workflow records of several kinds for deployment and writes them out as one XML deploy
 * file. Callers fill the lists through the getters, which return the live lists, and then call
 * toDeployFile. writeList turns each non-empty list into a section of flat record elements, and
 * ExportScheme reuses it for its own file. Only plain values and the keys of referenced records
 * are written; entry collections and null values never reach the file.
 */
package kd.bos.workflow.bpmn.model.deploy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.deploy.DeployFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

public class DeployModel {

    /**
     * Every list starts empty and has no setter, so adding to the lists the getters return is the
     * only way to add records.
     */
    private List<DynamicObject> models = new ArrayList<>();

    public List<DynamicObject> getModels() {
        return models;
    }

    private List<DynamicObject> resources = new ArrayList<>();

    public List<DynamicObject> getResources() {
        return resources;
    }

    private List<DynamicObject> billSubject = new ArrayList<>();

    public List<DynamicObject> getBillSubject() {
        return billSubject;
    }

    private List<DynamicObject> categories = new ArrayList<>();

    public List<DynamicObject> getCategories() {
        return categories;
    }

    private List<DynamicObject> roles = new ArrayList<>();

    public List<DynamicObject> getRoles() {
        return roles;
    }

    private List<DynamicObject> orgType = new ArrayList<>();

    public List<DynamicObject> getOrgType() {
        return orgType;
    }

    private List<DynamicObject> keyAuditor = new ArrayList<>();

    public List<DynamicObject> getKeyAuditor() {
        return keyAuditor;
    }

    private List<DynamicObject> mobileFormConfig = new ArrayList<>();

    public List<DynamicObject> getMobileFormConfig() {
        return mobileFormConfig;
    }

    private List<DynamicObject> mobileBillSummaryCfg = new ArrayList<>();

    public List<DynamicObject> getMobileBillSummaryCfg() {
        return mobileBillSummaryCfg;
    }

    private List<DynamicObject> commonAuditComment = new ArrayList<>();

    public List<DynamicObject> getCommonAuditComment() {
        return commonAuditComment;
    }

    private List<DynamicObject> auditCommentGroup = new ArrayList<>();

    public List<DynamicObject> getAuditCommentGroup() {
        return auditCommentGroup;
    }

    private List<DynamicObject> expressionExtension = new ArrayList<>();

    public List<DynamicObject> getExpressionExtension() {
        return expressionExtension;
    }

    /** The binder a deploy file is read and written with. */
    public static DcBinder getDCBinder() {
        return new DcBinder(DeployModel.class);
    }

    /**
     * The deploy file of this model: a DeployModel element holding one element per list, each
     * record written as an element named after its entity with one child per plain property
     * (a referenced record as its key under "<property>_id").
     */
    public DeployFile toDeployFile(String fileName) {
        Document doc = DocumentHelper.createDocument();
        // The root element is named after this class's simple name, so renaming the class changes
        // the files it writes.
        Element root = doc.addElement(DeployModel.class.getSimpleName());
        // The call order fixes the order of the sections in the file, and an empty list writes no
        // section at all.
        writeList(root, "models", models);
        writeList(root, "resources", resources);
        writeList(root, "billSubject", billSubject);
        writeList(root, "categories", categories);
        writeList(root, "roles", roles);
        writeList(root, "orgType", orgType);
        writeList(root, "keyAuditor", keyAuditor);
        writeList(root, "mobileFormConfig", mobileFormConfig);
        writeList(root, "mobileBillSummaryCfg", mobileBillSummaryCfg);
        writeList(root, "commonAuditComment", commonAuditComment);
        writeList(root, "auditCommentGroup", auditCommentGroup);
        writeList(root, "expressionExtension", expressionExtension);
        return new DeployFile(fileName, doc.asXML());
    }

    /**
     * Adds one section element named name under root, then one child per record named after its
     * entity type. Each child holds one element per property, in the type's property order. For a
     * record of type E with name "a" and a reference owner whose key is 7, the output is
     * <E><name>a</name><owner_id>7</owner_id></E>.
     */
    static void writeList(Element root, String name, List<DynamicObject> items) {
        if (items.isEmpty()) {
            return;
        }
        Element list = root.addElement(name);
        for (DynamicObject item : items) {
            Element element = list.addElement(item.getDataEntityType().getName());
            for (IDataEntityProperty property : item.getDataEntityType().getProperties()) {
                Object value = item.get(property.getName());
                // Null values and entry collections are dropped, so nested rows are not written
                // and an unset property leaves no element.
                if (value == null || value instanceof DynamicObjectCollection) {
                    continue;
                }
                if (value instanceof DynamicObject) {
                    // A referenced record is written only by its primary key, and String.valueOf
                    // writes a null key as the text "null".
                    element.addElement(property.getName() + "_id").setText(String.valueOf(((DynamicObject) value).getPkValue()));
                } else {
                    element.addElement(property.getName()).setText(String.valueOf(value));
                }
            }
        }
    }
}
