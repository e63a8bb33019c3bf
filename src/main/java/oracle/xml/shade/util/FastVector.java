package oracle.xml.shade.util;

public class FastVector {

  private Object[] array;
  private int curCount;

  public FastVector() {
    this(5);
  }

  public FastVector(int size) {
    array = new Object[size];
  }

  /**
   * Capacity doubles when full, so a run of appends copies the array only a logarithmic number of
   * times.
   */
  public void addElement(Object elem) {
    final int length = array.length;
    if(length <= curCount) {
      final Object[] tmpArray = new Object[length<<1];
      System.arraycopy(array, 0, tmpArray, 0, length);
      array = tmpArray;
    }
    array[curCount++] = elem;
  }

  /**
   * Gives back the last appended element and shrinks the count; the slot keeps its reference.
   */
  public Object popElement() {
    return array[--curCount];
  }

  public Object elementAt(int index) {
    return array[index];
  }

  /**
   * Overloads rather than overrides Object.equals, so it only runs when the argument's static type
   * is FastVector. Elements are compared with equals().
   */
  public boolean equals(final FastVector vector) {

    if (vector == null) {
      return false;
    }

    if (this.size() != vector.size()) {
      return false;
    }

    final int size = this.size();
    for (int i = 0; i < size; ++i) {
      if (!this.elementAt(i).equals(vector.elementAt(i))) {
        return false;
      }
    }

    return true;
  }

  /**
   * Matches by reference (==), not equals(), unlike the equals method above.
   */
  public int indexOf(final Object elem) {
    for(int i=0; i<curCount; ++i) {
      if(array[i] == elem) {
        return i;
      }
    }
    return -1;
  }

  public void setElementAt(Object elem, int index) {
    array[index] = elem;
  }

  /**
   * Only moves the count; slots are neither cleared nor allocated.
   */
  public void setSize(int size) {
    curCount = size;
  }

  public int size() {
    return curCount;
  }

  // insert all elements of the vector after each occurrence of elem
  public void insertAfter(FastVector vect, Object elem) 
  {
      // An empty vect leaves this vector unchanged.
      if (vect.curCount == 0) return;

      for (int index=0; index < curCount; index++)
      {
          if (array[index] == elem) 
          {
              final int length = array.length;
              //
              // Not enough room for the new entries.
              // Move the array to a new, larger one
              //
              if (length <= (curCount + vect.curCount)) 
              {
                  // New capacity is the larger of double the length and the combined count. For
                  // example, length 5, count 4 and three inserted give max(10, 7) = 10.
                  int len = (length<<1)<=(curCount + vect.curCount)?(curCount+vect.curCount) : (length<<1);
                  final Object[] tmpArray = new Object[len];
                  //
                  // Copy entries up to slot index
                  //
                  System.arraycopy(array, 0, tmpArray, 0, index+1);
                  //
                  // Now add elements from the vect
                  //
                  System.arraycopy(vect.array, 0, tmpArray, index+1, vect.curCount);
                  //
                  // Now Move the remaining entries of old array
                  //
                  System.arraycopy(array, index+1, tmpArray, index+1+vect.curCount, curCount-index-1);
                  //
                  // assign to the old one.
                  //
                  array = tmpArray;
                  // The loop then resumes at index+1, which is now the first inserted element.
                  curCount += vect.curCount;
              } else { 
                  //
                  // Enough room for the new entries.
                  // insert now
                  //
                  System.arraycopy(array, index+1, array, index+1+vect.curCount, curCount - index-1);
                  System.arraycopy(vect.array, 0, array, index+1, vect.curCount);
                  curCount += vect.curCount;
              }
          }
      }
  }

}
