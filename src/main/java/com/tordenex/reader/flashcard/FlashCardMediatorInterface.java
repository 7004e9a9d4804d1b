/*
 * Marker type for the flash-card mediator, adding nothing to Mediator.
 */
package com.tordenex.reader.flashcard;

import app.core.Mediator;

interface FlashCardMediatorInterface extends Mediator {
}
