package com.ixbeto.glideapp.model;

/**
 * A cached video message file entry.
 */
public class CachedVideoMessagesFiles {
    /**
     * Values for deleteState; the field is a boxed Integer and can also be null.
     */
    public static final int DELETE_STATE_UNKNOWN = 0;             // not known yet
    public static final int DELETE_STATE_NEVER = 1;               // don't delete this directory/file
    public static final int DELETE_STATE_PENDING = 2;             // delete this directory/file at next opportunity
    public static final int DELETE_STATE_STANDARD = 3;            // standard deletion

    /**
     * The path of the video message file.
     */
    private String filePath;

    /**
     * The size of the file.
     */
    private Long fileSize;

    /**
     * Whether this file is pinned or not.
     */
    private Boolean pinned;

    /**
     * The state of the file with respect to cleanup.
     */
    private Integer deleteState;

    /**
     * The message associated with the file.
     */
    private Long messageId;

/**
 * Creates a new instance of CachedVideoMessagesFiles using the given parameters.
 *
 * @param messageId the associated message to the file
 * @param filePath the path of the file
 * @param fileSize the size of the file
 * @param pinned the pinned status of the file
 * @param deleteState the delete state of the file
 */
    public CachedVideoMessagesFiles(Long messageId, String filePath, Long fileSize, Boolean pinned, Integer deleteState) {
        // All fields are boxed and stored as given, so any of them may be null.
        super();
        this.messageId = messageId;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.pinned = pinned;
        this.deleteState = deleteState;
    }

    /**
     * Leaves every field null.
     */
    public CachedVideoMessagesFiles() {
    }

    /**
	 * Get the value of filePath
	 *
	 * @return the value of filePath
	 */
	public String getFilePath() {
		return filePath;
	}


    /**
	 * Get the value of deleteState
	 *
	 * @return the value of deleteState
	 */
	public Integer getDeleteState() {
		return deleteState;
	}


    /**
	 * Get the value of messageId
	 *
	 * @return the value of messageId
	 */
	public Long getMessageId() {
		return messageId;
	}


    /**
	 * Get the value of pinned
	 *
	 * @return the value of pinned
	 */
	public Boolean isPinned() {
		return pinned;
	}


    /**
	 * Get the value of fileSize
	 *
	 * @return the value of fileSize
	 */
	public Long getFileSize() {
		return fileSize;
	}


    /**
	 * Set a new value for filePath
	 *
	 * @param filePath the new value of filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


    /**
	 * Set a new value for deleteState
	 *
	 * @param deleteState the new value of deleteState
	 */
	public void setDeleteState(Integer deleteState) {
		this.deleteState = deleteState;
	}


    /**
	 * Set a new value for messageId
	 *
	 * @param messageId the new value of messageId
	 */
	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}


    /**
	 * Set a new value for pinned
	 *
	 * @param pinned the new value of pinned
	 */
	public void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}


    /**
	 * Set a new value for fileSize
	 *
	 * @param fileSize the new value of fileSize
	 */
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}


}
