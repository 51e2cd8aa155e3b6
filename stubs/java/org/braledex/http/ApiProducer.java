/* Stand-in for the HTTP library's producer of API descriptions (passed to Describable.api; unused by the stand-ins). */
package org.braledex.http;

public interface ApiProducer<D> {
}
