/* Stand-in for the host platform (kd.bos): a deployed app. */
package kd.bos.entity;

public class AppInfo {

    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
