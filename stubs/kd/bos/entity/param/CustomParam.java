/* Stand-in for the host's custom system-parameter query (all custom parameters). */
package kd.bos.entity.param;

public class CustomParam {
}
