/* Stand-in for the host's client proxy: the calls sent to the browser client and the view state it keeps. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);

    void setEntryProperty(String key, String property, Object value);

    void setFieldProperty(String key, String property, Object value);

    Object getViewState(String key);

    void postBack(String key, Object value);
}
