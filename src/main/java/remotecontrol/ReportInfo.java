package remotecontrol;

/**
 * Report details of one projection session; the session stores its client's package name here
 * when it is built.
 */
public class ReportInfo {
    public String packageName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
