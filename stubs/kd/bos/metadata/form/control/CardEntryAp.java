/* Stand-in for the host's designer card entry: an entry shown as cards. */
package kd.bos.metadata.form.control;

import kd.bos.form.cardentry.CardEntry;

public class CardEntryAp extends EntryAp {

    @Override
    protected CardEntry createRuntimeControl() {
        CardEntry card = new CardEntry();
        card.setEntryKey(getEntryKey());
        return card;
    }
}
