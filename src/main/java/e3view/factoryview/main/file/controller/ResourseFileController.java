/*
 * Stores uploaded files in ./FactoryView/setup, relative to the process working directory, and
 * serves them back as downloads. Uploads strip any directory part from the client's file name.
 * Downloads resolve the requested name and reject it through isInside unless its normalized
 * absolute path stays under the setup folder. The multi-file endpoint reuses the single upload for
 * each file.
 */
package e3view.factoryview.main.file.controller;

import e3view.factoryview.main.exception.CFileSaveException;
import e3view.factoryview.main.file.service.FileService;
import e3view.factoryview.main.response.model.CommonResult;
import e3view.factoryview.main.response.service.ResponseService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/api")
public class ResourseFileController {

    @Autowired
    private FileService fileService;

    @Autowired
    private ResponseService responseService;

    private static final Logger logger = LoggerFactory.getLogger(ResourseFileController.class);

    @CrossOrigin
	@PostMapping(value = "/resourceFile/fileUpload")
	public CommonResult uploadFile(@RequestParam("file") MultipartFile file) {
        // keep only the base name so the client cannot choose a directory
        File targetFile = new File("./FactoryView/setup/" + FilenameUtils.getName(file.getOriginalFilename()));
        try {
            InputStream fileStream = file.getInputStream();
            // FileUtils creates missing parent folders, so the setup directory need not exist, and
            // a file with the same name is overwritten. For example, the original name
            // "../../conf/app.yml" becomes "app.yml" under setup.
            FileUtils.copyInputStreamToFile(fileStream, targetFile);
            return responseService.getSuccessResult();
        } catch (IOException e) {
            // A failed copy may leave a partial file, so it is removed before CFileSaveException
            // is thrown.
            FileUtils.deleteQuietly(targetFile);
            e.printStackTrace();
            throw new CFileSaveException();
        }
	}

    @CrossOrigin
    @PostMapping("/resourceFile/uploadMultiFiles")
    public List<CommonResult> uploadMultipleFiles(@RequestParam("files") MultipartFile[] files) {
        // Files are saved in order. A save failure throws out of the stream, so later files are
        // not written while earlier ones stay on disk.
        return Arrays.asList(files)
                .stream()
                .map(file -> uploadFile(file))
                .collect(Collectors.toList());
    }
    
    @CrossOrigin
    @GetMapping(value = "/resourceFile/{filename}")
    public ResponseEntity<Resource> downloadTest(@PathVariable String filename, HttpServletRequest request) throws FileNotFoundException {
        File file = FileUtils.getFile("./FactoryView/setup/" + filename);
        // For example, "../secret.txt" normalizes to a path beside setup, not under it, and yields
        // FileNotFoundException. Path.startsWith compares whole name elements, so a sibling folder
        // named "setup2" is also rejected.
        if (!isInside(new File("./FactoryView/setup/"), file)) {
            throw new FileNotFoundException(filename);
        }
        // FileInputStream throws FileNotFoundException when the file is absent, which matches the
        // method's declared exception.
        InputStream is = new DataInputStream(new FileInputStream(file));

        Resource resource = new InputStreamResource(is);
        String contentType = null;
        try {
            // The servlet context looks up the MIME type from the file name's extension. The
            // generic binary type is used when the type is unknown, or when getCanonicalPath fails
            // and only the info message is logged.
            contentType = request.getServletContext().getMimeType(file.getCanonicalPath());
        } catch (IOException ex) {
            logger.info("파일 형식을 확인할 수 없습니다.");
        }
        if(contentType == null) {
            contentType = "application/octet-stream";
        }
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType))
                .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                .body(resource);
    }

    /**
     * Both paths are made absolute and normalized so that "." and ".." segments are resolved
     * before comparison. The check works on the path text and does not touch the file system.
     */
    private static boolean isInside(File base, File target) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        return target.toPath().toAbsolutePath().normalize().startsWith(basePath);
    }
}
