/*
 * Stand-in for the host's client proxy: records every call the server sends to the browser client
 * (control methods, actions, entry and field properties) so the host can read them back, and keeps
 * the page's view state (postBack / getViewState).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    public static final String INVOKE = "invokeControlMethod";
    public static final String ACTION = "addAction";
    public static final String ENTRY_PROPERTY = "setEntryProperty";
    public static final String FIELD_PROPERTY = "setFieldProperty";

    private final List<ClientCall> calls = new ArrayList<>();
    private final Map<String, Object> viewState = new ConcurrentHashMap<>();

    /** One call sent to the client: its type, the control key, the method/property/action name and the arguments. */
    public static class ClientCall {
        private final String type;
        private final String key;
        private final String name;
        private final Object[] args;

        public ClientCall(String type, String key, String name, Object[] args) {
            this.type = type;
            this.key = key;
            this.name = name;
            this.args = args == null ? new Object[]{null} : args;
        }

        public String getType() {
            return type;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public Object[] getArgs() {
            return args;
        }

        @Override
        public String toString() {
            return type + " " + (key == null ? "" : key + ".") + name + " " + Arrays.deepToString(args);
        }
    }

    @Override
    public synchronized void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new ClientCall(INVOKE, key, methodName, args));
    }

    @Override
    public synchronized void addAction(String actionName, Object param) {
        calls.add(new ClientCall(ACTION, null, actionName, new Object[]{param}));
    }

    @Override
    public synchronized void setEntryProperty(String key, String property, Object value) {
        calls.add(new ClientCall(ENTRY_PROPERTY, key, property, new Object[]{value}));
    }

    @Override
    public synchronized void setFieldProperty(String key, String property, Object value) {
        calls.add(new ClientCall(FIELD_PROPERTY, key, property, new Object[]{value}));
    }

    @Override
    public Object getViewState(String key) {
        return viewState.get(key);
    }

    @Override
    public void postBack(String key, Object value) {
        if (value == null) {
            viewState.remove(key);
        } else {
            viewState.put(key, value);
        }
    }

    public synchronized List<ClientCall> getCalls() {
        return new ArrayList<>(calls);
    }

    /** Arguments of every invokeControlMethod(key, method, ...) call, in order. */
    public synchronized List<Object[]> getInvocations(String key, String method) {
        List<Object[]> found = new ArrayList<>();
        for (ClientCall call : calls) {
            if (INVOKE.equals(call.type) && key.equals(call.key) && method.equals(call.name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /** Last value sent with setEntryProperty(key, property, value), or null. */
    public Object getEntryProperty(String key, String property) {
        return last(ENTRY_PROPERTY, key, property);
    }

    /** Last value sent with setFieldProperty(key, property, value), or null. */
    public Object getFieldProperty(String key, String property) {
        return last(FIELD_PROPERTY, key, property);
    }

    /** Parameters of every addAction(name, param) call, in order. */
    public synchronized List<Object> getActions(String name) {
        List<Object> found = new ArrayList<>();
        for (ClientCall call : calls) {
            if (ACTION.equals(call.type) && name.equals(call.name)) {
                found.add(call.args[0]);
            }
        }
        return found;
    }

    private synchronized Object last(String type, String key, String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            ClientCall call = calls.get(i);
            if (type.equals(call.type) && key.equals(call.key) && name.equals(call.name)) {
                return call.args[0];
            }
        }
        return null;
    }
}
