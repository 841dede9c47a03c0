/*
 * Carries one plan download request between screens as a Serializable Intent extra. It holds the
 * plan's GUID, authentication type, title, password, reference GUID and reference password, update
 * type, and the outcome of saving.
 */
package com.obsator.incaseof;

import java.io.Serializable;

	public class PublicationRequest implements Serializable  {
		/**
		 * Kept fixed so that a serialized request is read back against the same class version.
		 */
		private static final long serialVersionUID = 1L;
		private String PlanPubGUID;
		private String PlanAuthType;
		private String PlanPubTitle;
		private String PlanPassword;
		private String PlanRefGUID;
		private String PlanRefPass;
		/**
		 * Starts at WAITING, and the error message starts empty, so a new request reads as not yet
		 * processed without any setter being called.
		 */
		private PubWebExtractor.SAVE_STATUS SaveStatus = PubWebExtractor.SAVE_STATUS.WAITING;
		private String ErrorMessage = "";
		private String UpdateType;
		
		public String getPubGUID()  {
			return PlanPubGUID;
		}
		public void setPubGUID(String val) {
			PlanPubGUID = val;
		}
		public String getAuthType()  {
			return PlanAuthType;
		}
		public void setAuthType(String val) {
			PlanAuthType = val;
		}
		public String getPubTitle()  {
			return PlanPubTitle;
		}
		public void setPubTitle(String val)  {
			PlanPubTitle = val;
		}
		public String getPassword()  {
			return PlanPassword;
		}
		public void setPassword(String val)  {
			PlanPassword = val;
		}
		public String getRefGUID()  {
			return PlanRefGUID;
		}
		public void setPlanRefGUID(String val)  {
			PlanRefGUID = val;
		}
		public String getRefPass()  {
			return PlanRefPass;
		}
		public void setPlanRefPass(String val)  {
			PlanRefPass = val;
		}
		public PubWebExtractor.SAVE_STATUS getSaveStatus() {
			return SaveStatus;
		}
		public void setSaveStatus(PubWebExtractor.SAVE_STATUS val)  {
			SaveStatus = val;
		}
		public String getErrorMessage()  {
			return ErrorMessage;
		}
		public void setErrorMessage(String val)  {
			ErrorMessage = val;
		}
		public String getUpdateType()  {
			return UpdateType;
		}
		public void setUpdateType(String val)  {
			UpdateType = val;
		}

	}
