package de.galvevel.workbench.datastruct;

import javafx.util.Pair;

/**
 * Knownledge Base-Datastructure to provide a Key Value map where the Key is consisting of two values.
 * 
 *
 * @param <K1> The first Part of the Key (Pair Left)
 * @param <K2> The second Part of the Key (Pair Right)
 * @param <V> The Value type
 */
public class PairKeyEqualsMap <K1, K2, V> extends EqualsMap <Pair <K1, K2>, V> {

}
