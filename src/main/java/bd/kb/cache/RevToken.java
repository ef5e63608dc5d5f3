/*
 * @Value wraps the string immutably and compares two tokens by their text.
 */
package bd.kb.cache;

import lombok.Value;

/**
 * The KB's token for the state of a revision as it was read; the KB takes a change to that
 * revision only with the token of its current state.
 */
@Value
public class RevToken {
    String token;
}
