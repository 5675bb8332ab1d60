/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.deploy;

/** A file of metadata to deploy or export: its name and text. */
public class DeployFile {
    private String fileName;
    private String fileContent;

    public DeployFile() {
    }

    public DeployFile(String fileName, String fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
