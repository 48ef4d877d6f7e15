/* Stand-in for the host's marker of controls that raise click events. */
package kd.bos.form.control.events;

public interface ISuportClick {
}
