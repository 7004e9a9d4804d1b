package app.search;

import app.storage.ItemCallback;

/**
 * Message interface for search view communication
 * 
 * This interface marks the body of a search view notification; it receives the search
 * mediator through {@link ItemCallback}.
 */
public interface SearchMessage extends ItemCallback {

}
