package com.tordenex.reader.flashcard;

import interfaces.Mediator;

/**
 * Type the handler casts the registered mediator to. It adds nothing to Mediator.
 */
interface FlashCardMediatorInterface extends Mediator {
}
