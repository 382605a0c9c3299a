package de.galvevel.workbench.datastruct;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.util.Pair;

/**
 * HelperDatastructure - like an Map where to search the Key for an Value i use the method equals(Object) instead of hashCode() (see {@link java.util.HashMap}).<br>
 * Each key must be unique.
 * 
 *
 * @param <K> classType of the key
 * @param <V> classType of the valueObject
 */
public class EqualsMap <K, V> {

  /** The List to hold each Pair of key-values. */
  private List <Pair <K,V>> dataList = new LinkedList <> ();


  /**
   * Put keyValue pair into the Map. If the Key is already existing the new Value will be ignored.
   *
   * @param key The Key
   * @param value The Value
   */
  public void put(K key, V value) {
    // Keys are unique. Putting an existing key again leaves the first value in place, and the new
    // value is dropped without any signal.
    if(!containsKey(key)) dataList.add(new Pair <>(key, value));
  }


  /**
   * Check if the Key is existing inside the Map.
   * 
   * @param key The key
   * @return Key is existing inside the Map TRUE / FALSE
   */
  public boolean containsKey(K key) {
    Optional <Pair <K, V>> optional = findByPairKey(key);
    return optional.isPresent();
  }


  /**
   * Find the List entry for the given Key.
   * If its found it will return the Pair entry, if no Pair entry is existing for the Key it will return an Optional in State <code>empty</code>
   * 
   * @param key The Key to search for
   * @return An Optional with the findings...
   * @see Optional
   * @see Pair
   */
  private Optional <Pair <K, V>> findByPairKey(K key) {
    // Lookup is a linear scan that compares with equals, so each call costs one comparison per
    // stored pair. Stored keys must be non-null, because the call is made on the stored key.
    Optional <Pair <K, V>> optional = this.dataList.stream().filter((p) -> p.getKey().equals(key)).findFirst();
    return optional;
  }


  /**
   * Get the Value assigned to the given Key.
   * If no key is existing return null.
   * 
   * @param key The Searching key
   * @return The Value associated to the Key or null if not existing...
   */
  public V get(K key) {
    Optional <Pair <K, V>> optional = findByPairKey(key);
    if(optional.isPresent()) {
      // A key stored with a null value also returns null, so only containsKey can tell it apart
      // from a missing key.
      return optional.get().getValue();
    } else {
      return null;
    }
  }


  /**
   * Get the List of all Keys in this Datastructure.
   * @return The List of Keys
   */
  public List <K> keySet() {
    // Returns a new List in insertion order, not a Set. Changing it does not change the map.
    return this.dataList.stream().map((p) -> p.getKey()).collect(Collectors.toList());
  }


  /**
   * Number of elements in the list
   * @return size
   */
  public int size() {
    if(this.dataList == null) return 0;
    return this.dataList.size();
  }


  /**
   * IsEmpty
   * @return true or false
   */
  public boolean isEmpty() {
    return size() == 0;
  }

  
  public void clear() {
    this.dataList.clear();
  }

}
