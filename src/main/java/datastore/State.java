package datastore;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * State of a store's data; FinalState and ReadExceptionState are its failure states.
 */
abstract class State {

    State(DefaultConstructorMarker marker) {
    }
}
