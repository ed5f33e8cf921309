/*
 * Serializable value holding an alias, a MultiElement list and operate strings; Lombok generates
 * accessors, equality, toString and both constructors.
 */
package org.brivobex.entity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MultiMethod implements Serializable {

  private String alias;
  private List<MultiElement> elements;
  private List<String> operates;
}
