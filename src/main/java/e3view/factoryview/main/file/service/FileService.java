/*
 * Stores uploaded files in MongoDB GridFS and groups their ids into fileset documents, whose
 * "FS"-prefixed id acts as the planCode handle that later lookups and deletes take. Upload paths
 * go through addFile to GridFsTemplate.store; addFiles and modifyFiles collect ids and hand them
 * to MakeFileset, which saves a new fileset document on every call instead of updating one.
 * getFile and download read a stored file back by its _id, and getFileNames opens each listed file
 * only to read its name. uploadFile writes to the local disk rather than to GridFS.
 */
package e3view.factoryview.main.file.service;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import e3view.factoryview.main.exception.CFileSaveException;
import e3view.factoryview.main.exception.CFileSelectException;
import e3view.factoryview.main.file.model.FsFilesetModel;
import e3view.factoryview.main.file.model.Resource;
import e3view.factoryview.main.mongorepository.FsFilesetRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsOperations;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {
	@Autowired
	private GridFsTemplate gridFsTemplate;

	@Autowired
	private GridFsOperations operations;
	
	@Autowired
	private MongoDbFactory mongoDbFactory;
	
	@Autowired
	private FsFilesetRepository fsFileSetRepository;
	
	/**
	 * Streams the multipart body into GridFS under the client's original filename and content
	 * type; try-with-resources closes the upload stream even if store throws. The generated
	 * ObjectId comes back as its hex string.
	 */
	public String addFile(MultipartFile file) throws IOException {
		try (InputStream inputStream = file.getInputStream()) {
			String filename = file.getOriginalFilename();
			String contentType = file.getContentType();
			
			ObjectId id = gridFsTemplate.store(inputStream, filename, contentType);
			return id.toString();
		}
	}
	
	/**
	 * Walks fileCodes in order: each "NEW" consumes the next entry of files, and any other code is
	 * kept as an existing file id. For example, codes ["NEW","abc","NEW"] with two files store
	 * files[0] and files[1] and yield [id0,"abc",id1]. files needs at least as many entries as
	 * there are "NEW" codes, or the index runs past the array. The match is exact and
	 * case-sensitive. The result is the id of a freshly created fileset.
	 */
	public String addFiles(String[] fileCodes, MultipartFile[] files) throws IOException {
		List<String> fileIds = new ArrayList<String>();
		
		int multipartFileIndex = 0;
		for (String fileCode : fileCodes) {

			if (fileCode.equals("NEW")) {
				//新档案
				String fileId = addFile(files[multipartFileIndex]);
				fileIds.add(fileId);
				multipartFileIndex++;
							
			}
			else {
				//旧档案
				fileIds.add(fileCode);
			}
		}
		
		FsFilesetModel fsFileset = MakeFileset(fileIds);
		return fsFileset.getObjectId();
	}
	
	/**
	 * Copies the given ids into a new list and saves them as a brand-new fileset, so the caller
	 * always gets a different id back and no earlier fileset is changed.
	 */
	public String modifyFiles(List<String> fileCodes) throws IOException {
		List<String> fileIds = new ArrayList<String>();
		
		for (String fileCode : fileCodes) {
			fileIds.add(fileCode);
		}
		
		FsFilesetModel fsFileset = MakeFileset(fileIds);
		return fsFileset.getObjectId();
	}
	
	/**
	 * Returns the fileset's id list, or null when no fileset has that id.
	 */
	public List<String> getFileCodes(String planCode){
		Optional<FsFilesetModel> optional = fsFileSetRepository.findById(planCode);
		return optional.isPresent()?optional.get().getFileIds():null;
	}

	/**
	 * Resolves each id in the fileset through getFile to read its stored filename, then closes the
	 * download stream at once because only the title is needed. Names come out in the same order
	 * as the ids, and an id with no stored file makes getFile throw CFileSelectException.
	 */
	public List<String> getFileNames(String planCode) throws IllegalStateException, NullPointerException, IOException{
		Optional<FsFilesetModel> optional = fsFileSetRepository.findById(planCode);
		List<String> fileIds = optional.isPresent()?optional.get().getFileIds():null;
		List<String> fileNames = new ArrayList<String>(); 
		for(int i=0; i<fileIds.size(); i++) {
			Resource res = getFile(fileIds.get(i));
			fileNames.add(res.getTitle());
			res.getStream().close();
		}
		return fileNames;
	}

	/**
	 * A new ObjectId is generated per call, so every call inserts a distinct document; the saved
	 * entity returned by the repository carries that "FS" id.
	 */
	public FsFilesetModel MakeFileset(List<String> fileIds) {
		FsFilesetModel entity = FsFilesetModel.builder()
				.objectId("FS"+new ObjectId().toString())
				.fileIds(fileIds).build();
		return fsFileSetRepository.save(entity);
	}

	/**
	 * Returns false for a null or unknown id rather than attempting a delete. Only the fileset
	 * document is removed; the GridFS files it lists stay stored.
	 */
	public boolean delPlanCode(String planCode) {
		if (planCode == null || !fsFileSetRepository.existsById(planCode))return false;

		fsFileSetRepository.deleteById(planCode);
		return true;
	}
	
	/**
	 * Looks the file up by _id and fills a Resource with its filename, the "_contentType" metadata
	 * entry, and an open download stream that the caller must close. No match throws
	 * CFileSelectException.
	 */
	public Resource getFile(String id) throws IllegalStateException, IOException, NullPointerException {
        GridFSFile fsFile = gridFsTemplate.findOne(new Query(Criteria.where("_id").is(id)));
        Resource file = new Resource();
        
        if (fsFile != null) {
            file.setTitle(fsFile.getFilename());
            file.setContentType(fsFile.getMetadata().get("_contentType").toString());
            file.setStream(operations.getResource(fsFile).getInputStream());

            return file;
        } 
        else throw new CFileSelectException();
    }

	/**
	 * Reads the file first, so an unknown id surfaces as CFileSelectException from getFile. The
	 * stream that getFile opened is then closed before the file and its chunks are removed by _id.
	 */
	public boolean delFile(String id) throws IOException {
		Resource file = getFile(id);

		if (file.getContentType() == null && file.getStream() == null && file.getTitle() == null)
			return false;

		file.getStream().close();
		gridFsTemplate.delete(new Query(Criteria.where("_id").is(id)));
		return true;
	}
	
	public String addFileTest(String title, String contentType, MultipartFile file) throws IOException {
		String bucket = "fs.files";
		String filename = title;
		

        GridFSBucket gridFSBucket = GridFSBuckets.create(mongoDbFactory.getDb(), bucket);
        BsonDocument metadata = new BsonDocument();

        GridFSUploadOptions options = new GridFSUploadOptions().metadata(Document.parse(metadata.toJson()));
        try (InputStream sourceStream = FileService.class.getResourceAsStream(filename)) {

            ObjectId id = gridFSBucket.uploadFromStream(filename, sourceStream, options);
            System.out.println(id);
            return id.toString();
        }
	}
	
	/**
	 * Creates a new handle on the database's default GridFS bucket, named fs, on every call.
	 */
	private GridFSBucket getGridFs() {
		MongoDatabase db = mongoDbFactory.getDb();
		return GridFSBuckets.create(db);
	}
	
	/**
	 * Looks the file up by _id and wraps it in a GridFsResource, with a download stream opened on
	 * its ObjectId from the default bucket.
	 */
	public GridFsResource download(String id) {
        GridFSFile file = gridFsTemplate.findOne(Query.query(Criteria.where("_id").is(id)));
        return new GridFsResource(file, getGridFs().openDownloadStream(file.getObjectId()));
    }
	
	/**
	 * Builds the target path by plain string concatenation, so uploadDir needs its own trailing
	 * separator: "/data/up/" with "C:\\tmp\\a.png" gives "/data/up/a.png". Any failure from
	 * transferTo is rethrown as CFileSaveException, and the client's unstripped original filename
	 * is what gets returned.
	 */
	public String uploadFile(String uploadDir, MultipartFile file) {
		// keep only the name part so the client cannot write outside uploadDir
		File saveFile= FileUtils.getFile(uploadDir + FilenameUtils.getName(file.getOriginalFilename()));
		try {
			file.transferTo(saveFile);
			return file.getOriginalFilename();
		} catch (Exception e) {
			throw new CFileSaveException();
		}
	}
}
