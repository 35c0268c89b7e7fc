/*
 * Spring Data repository for fileset documents, keyed by their string id such as "FS" plus an
 * ObjectId hex.
 */
package e3view.factoryview.main.mongorepository;

import e3view.factoryview.main.file.model.FsFilesetModel;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface FsFilesetRepository extends MongoRepository<FsFilesetModel, String>{
}
