package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.persistence.IDatabase;

public interface IUploader {
  /**
   * Uploads the stored events, blocking until done.
   *
   * @param database Reference to the Database
   * @param configuration Configuration to upload with
   */
  void upload(final IDatabase database, final Configuration configuration);
}
