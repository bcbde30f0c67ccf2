/*
 * Declares a pair of methods that exchange an object's state with a BSON Document.
 */
package xdb.storage.mongodb;

import org.bson.Document;

public interface IJsonMarshal {
	void marshal(Document marshalData);
	
	void unmarshal(Document unmarshalData);
}
