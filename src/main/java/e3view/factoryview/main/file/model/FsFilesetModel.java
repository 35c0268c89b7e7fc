/*
 * Maps a document in the Mongo collection fs.fileset that groups GridFS file ids under one id;
 * FileService builds that id as "FS" plus an ObjectId hex string.
 */
package e3view.factoryview.main.file.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@Document(collection="fs.fileset")
public class FsFilesetModel {
	
	@Id
	private String objectId;

	private List<String> fileIds;
}
