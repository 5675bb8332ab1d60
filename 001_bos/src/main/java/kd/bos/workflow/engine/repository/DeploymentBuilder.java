/*
 * Declares a fluent builder: each setup method returns the builder, so calls chain, and deploy()
 * ends the chain by returning the resulting Deployment.
 */
package kd.bos.workflow.engine.repository;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * Collects what is published together (the models' JSON resources), names the publication and
 * tells when its process definitions become active, then deploys it.
 */
public interface DeploymentBuilder {

    DeploymentBuilder addString(String resourceName, Long modelId, ResourceEntity resource);

    DeploymentBuilder name(String name);

    DeploymentBuilder activateProcessDefinitions();

    DeploymentBuilder activateProcessDefinitionsOn(Date date);

    Deployment deploy();
}
