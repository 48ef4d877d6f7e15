/* Stand-in for the host's language setting: the current request's language. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, ar_SA;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
