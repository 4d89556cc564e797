/*
 * A tag holding string keys mapped to sets of serializable values, frozen into an immutable copy
 * when built; merging it with another such tag yields a new tag holding the union of both.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import java.io.Serializable;

public class SetMultiMapTag implements Tag {
  private static final long serialVersionUID = -2132228610857614198L;
  private final ImmutableSetMultimap<String, Serializable> setMultiMap;

  public SetMultiMapTag(SetMultimap<String, Serializable> setMultiMap) {
    this.setMultiMap = ImmutableSetMultimap.copyOf(setMultiMap);
  }
  
  public ImmutableSetMultimap<String, Serializable> getMultiMap() {
    return setMultiMap;
  }
  
  @Override
  public Tag merge(Tag tag) {
    if(tag instanceof SetMultiMapTag) {
      SetMultiMapTag otherTag = (SetMultiMapTag) tag;
      // Starts from a mutable copy so neither input changes; set semantics drop duplicates, so
      // {a=[1]} merged with {a=[1,2], b=[3]} gives {a=[1,2], b=[3]}.
      SetMultimap<String, Serializable> mergedMultimap = HashMultimap.create(setMultiMap);
      mergedMultimap.putAll(otherTag.getMultiMap());
      return new SetMultiMapTag(mergedMultimap);
    } else {
      // Tags of any other type are ignored and this instance is returned unchanged.
      return this;
    }
  }

  @Override
  public int hashCode() {
    return setMultiMap.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if(this == object) {
      return true;
    } else if(!(object instanceof SetMultiMapTag)) {
      return false;
    } else {
      SetMultiMapTag other = (SetMultiMapTag) object;
      return other.setMultiMap.equals(setMultiMap);
    }
  }
}
