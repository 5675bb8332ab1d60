/*
 * Gathers the graph resources to publish, keyed by model id, together with a deployment name and
 * the activation choice, then hands the builder itself to a DeployCmd run through the command
 * executor; the command reads the collected state back through the getters. Each setter returns
 * the builder, so calls can be chained, and deploy belongs last, after every resource and setting
 * is in place. The resource map and the property map are returned as the live fields, so the
 * command and any caller share and may change the same maps.
 */
package kd.bos.workflow.engine.impl.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.model.DeployCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * Collects the models to publish (by model id, with their graph resource) and deploys them in one
 * command. The deployment properties are kept per model id (its string form).
 */
public class DeploymentBuilderImpl implements DeploymentBuilder {

    private final CommandExecutor commandExecutor;
    /**
     * Insertion-ordered, so the command sees models in the order they were added; adding the same
     * model id again replaces its resource but keeps its first position.
     */
    private final Map<Long, ResourceEntity> resources = new LinkedHashMap<Long, ResourceEntity>();
    private final Map<String, Map<String, Object>> deploymentProperties = new HashMap<String, Map<String, Object>>();
    private String name;
    private boolean activateProcessDefinitions;
    private Date activationDate;

    public DeploymentBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public DeploymentBuilder addString(String resourceName, Long modelId, ResourceEntity resource) {
        // The resource name is not stored; only the model id and the resource reach the command.
        resources.put(modelId, resource);
        return this;
    }

    @Override
    public DeploymentBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public DeploymentBuilder activateProcessDefinitions() {
        this.activateProcessDefinitions = true;
        this.activationDate = null;
        return this;
    }

    @Override
    public DeploymentBuilder activateProcessDefinitionsOn(Date date) {
        this.activateProcessDefinitions = true;
        this.activationDate = date;
        return this;
    }

    @Override
    public Deployment deploy() {
        return commandExecutor.execute(new DeployCmd(this));
    }

    public Map<String, Map<String, Object>> getDeploymentProperties() {
        return deploymentProperties;
    }

    public Map<Long, ResourceEntity> getResources() {
        return resources;
    }

    public String getName() {
        return name;
    }

    public boolean isActivateProcessDefinitions() {
        return activateProcessDefinitions;
    }

    public Date getActivationDate() {
        return activationDate;
    }
}
