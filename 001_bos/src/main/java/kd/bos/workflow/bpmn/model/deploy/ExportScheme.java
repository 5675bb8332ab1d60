/*
 * Gathers process definitions, schemes and their resources for export and writes them as one XML
 * file. It uses DeployModel.writeList, so records take the same flat layout as in a deploy file.
 * Callers add records through the getters, which return the final, live lists, and then call
 * toDeployFile.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.deploy.DeployFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExportScheme {

    /** The binder an exported scheme file is read and written with. */
    public static DcBinder getDCBinder() {
        return new DcBinder(ExportScheme.class);
    }

    private final List<DynamicObject> processDefinitions = new ArrayList<>();

    private final List<DynamicObject> schemes = new ArrayList<>();

    private final List<DynamicObject> resources = new ArrayList<>();

    public List<DynamicObject> getProcessDefinitions() {
        return processDefinitions;
    }

    public List<DynamicObject> getSchemes() {
        return schemes;
    }

    public List<DynamicObject> getResources() {
        return resources;
    }

    /**
     * The scheme file: an ExportScheme element with the process definitions, schemes and
     * resources, written as DeployModel writes its lists.
     */
    public DeployFile toDeployFile(String fileName) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement(ExportScheme.class.getSimpleName());
        // Sections follow this order, and an empty list leaves its section out, so a reader must
        // treat a missing section as empty.
        DeployModel.writeList(root, "processDefinitions", processDefinitions);
        DeployModel.writeList(root, "schemes", schemes);
        DeployModel.writeList(root, "resources", resources);
        return new DeployFile(fileName, doc.asXML());
    }
}
